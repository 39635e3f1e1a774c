package com.gmail.snowboylab.photohackerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Screen screen;
	private ImageView imageView;

	@Before
	public void startMainScreen() {
		screen = new Screen();
		imageView = screen.imageView;
	}

	private String text(int id) {
		return screen.activity.getString(id);
	}

	@Test
	public void galleryOpensThePictureInLineMode() {
		screen.open(Screen.picture(100, 60));
		assertTrue(imageView.bitmap_Available && screen.glView.touch_on);
		assertEquals(100, imageView.bmp_base.getWidth());
		assertEquals(60, imageView.bmp_base.getHeight());
		assertTrue(Screen.reddish(screen.pixel(25, 25)));
		assertEquals(screen.glView.DRAW_LINE, screen.glView.MODE2);
		assertEquals(imageView.DRAW_LINE, imageView.MODE);
	}

	@Test
	public void aPictureThatCannotBeDecodedChangesNothing() {
		Uri uri = Uri.parse("content://pictures/broken");
		shadowOf(screen.activity.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}));
		screen.menu(R.string.menu_gallery);
		screen.answer(new Intent().setData(uri));
		assertEquals(text(R.string.msg_open_ng), Screen.toast());
		assertFalse(imageView.bitmap_Available || screen.glView.touch_on);
	}

	/** The media store's file scan, which the platform asks when a file is handed to a camera. */
	public static class MediaStoreScan extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void cameraOpensThePictureItWroteToTheFile() throws Exception {
		Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
		screen.menu(R.string.menu_camera);
		Intent capture = shadowOf(screen.activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Screen.picture(80, 50).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		screen.answer(new Intent());
		assertEquals(80, imageView.bmp_base.getWidth());
		assertTrue(Screen.reddish(screen.pixel(25, 25)));
	}

	@Test
	public void eraseRubsOutThePaintAndTheBrushSizeShows() {
		screen.open(Screen.picture(100, 100));
		screen.brush(40);
		assertEquals(40, imageView.lineWidth);
		MaskSizeView preview = Screen.find(screen.activity.getWindow().getDecorView(), MaskSizeView.class);
		assertEquals(40, preview.Radius);
		int circle = preview.circle_color;

		screen.stroke(25, 25, 30, 25);
		screen.button(R.string.mode_erase);
		assertEquals(text(R.string.msg_mode_eraser), Screen.toast());
		assertEquals(circle, preview.bg_color);
		screen.brush(100);
		screen.stroke(20, 25, 35, 25);
		screen.edit(R.string.btn_delete);
		assertEquals(text(R.string.msg_error), Screen.toast());
		assertTrue(Screen.reddish(screen.pixel(25, 25)));

		screen.button(R.string.mode_line);
		assertEquals(text(R.string.msg_mode_line), Screen.toast());
		assertEquals(circle, preview.circle_color);
		assertFalse(imageView.ERASER);
	}

	private void touch(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		screen.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from, 120);
		touch(MotionEvent.ACTION_MOVE, to, 120);
		touch(MotionEvent.ACTION_UP, to, 120);
	}

	private void pinch(float x, float from, float to) {
		touch(MotionEvent.ACTION_DOWN, x, 120);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, x, 120, x + from, 120);
		touch(MotionEvent.ACTION_MOVE, x, 120, x + to, 120);
		touch(MotionEvent.ACTION_POINTER_UP, x, 120, x + to, 120);
		touch(MotionEvent.ACTION_UP, x, 120);
	}

	@Test
	public void zoomPinchesAndPans() {
		screen.open(Screen.picture(100, 100));
		screen.button(R.string.mode_zoom);
		assertEquals(text(R.string.msg_mode_zoom), Screen.toast());
		int width = imageView.bw;
		pinch(150, 20, 20);
		assertEquals(width, imageView.bw);
		pinch(150, 20, 300);
		assertTrue(imageView.bw > imageView.view_width && imageView.bw > width);
		drag(150, 130);
		assertEquals(20, imageView.move_x);

		// A wide picture turned after a zoom: pinching back to its start size centres it again.
		screen.open(Screen.picture(1000, 100));
		screen.button(R.string.mode_zoom);
		pinch(150, 20, 300);
		screen.edit(R.string.btn_rotate);
		pinch(10, 20, 320);
		pinch(10, 320, 20);
		assertEquals(0, imageView.move_x);
	}

	@Test
	public void aNewPictureIsPannedFromItsCentre() {
		screen.setting(MyPreferenceActivity.QUALITY, "0.6");
		screen.open(Screen.picture(200, 100));
		screen.button(R.string.mode_zoom);
		drag(150, 130);
		assertEquals(20, imageView.move_x);
		screen.open(Screen.picture(200, 100));
		screen.button(R.string.mode_zoom);
		drag(150, 130);
		assertEquals(20, imageView.move_x);
	}

	@Test
	public void theMaskModeMovesTurnsAndScalesThePiece() throws Exception {
		screen.open(Screen.picture(100, 100));
		screen.brush(30);
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_copy);
		float x = imageView.view_width / 2f, y = imageView.view_height / 2f, mx = imageView.mx;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x + 10 * i, y);
		touch(MotionEvent.ACTION_UP, x + 40, y);
		assertEquals(mx + 40, imageView.mx, 1);

		Field angle = ImageView.class.getDeclaredField("angle_mask_cpp");
		angle.setAccessible(true);
		touch(MotionEvent.ACTION_DOWN, x + 140, y + 1);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x + 40 + 100 * (float) Math.cos(i * 0.05), y - 100 * (float) Math.sin(i * 0.05));
		assertNotEquals(0f, angle.getFloat(imageView), 1);

		touch(MotionEvent.ACTION_POINTER_2_DOWN, x, y, x + 20, y);
		touch(MotionEvent.ACTION_MOVE, x, y, x + 120, y);
		assertEquals(1.5f, imageView.scale_mask, 0.01f);
	}

	@Test
	public void maskModeAndPasteNeedAPieceFirst() {
		screen.open(Screen.picture(100, 100));
		screen.button(R.string.mode_mask);
		assertEquals(text(R.string.msg_error2), Screen.toast());
		assertEquals(screen.glView.DRAW_LINE, screen.glView.MODE2);
		screen.edit(R.string.btn_paste);
		assertEquals(text(R.string.msg_error2), Screen.toast());
	}

	@Test
	public void cancelUndoesOneEditOnly() {
		screen.open(Screen.picture(100, 100));
		screen.edit(R.string.btn_cancel);
		assertTrue(Screen.reddish(screen.pixel(25, 25)));
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_delete);
		screen.edit(R.string.btn_cancel);
		assertTrue(Screen.reddish(screen.pixel(25, 25)));
		assertFalse(imageView.editCancel());
	}

	@Test
	public void rotateAndReverseTurnThePicture() {
		screen.open(Screen.picture(100, 60));
		screen.edit(R.string.btn_rotate);
		assertEquals(60, imageView.bmp_base.getWidth());
		assertTrue(Screen.reddish(screen.pixel(34, 25)));
		screen.edit(R.string.btn_reverse);
		assertTrue(Screen.reddish(screen.pixel(34, 74)));
		assertFalse(Screen.reddish(screen.pixel(34, 25)));
	}

	@Test
	public void saveWritesTheShownPictureAsJpeg() throws Exception {
		screen.menu(R.string.menu_save);
		assertEquals(text(R.string.msg_save_ng), Screen.toast());

		screen.open(Screen.picture(100, 100));
		screen.menu(R.string.menu_save);
		assertEquals(screen.activity.getString(R.string.msg_save_ok, imageView.url_image), Screen.toast());
		assertTrue(imageView.url_image.matches(".*/PhotoHacker/PH_\\d{6}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(imageView.url_image);
		assertTrue(Screen.reddish(saved.getPixel(25, 25)));
		assertFalse(Screen.reddish(saved.getPixel(25, 75)));

		// A file where the folder should be: nothing can be written there.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoHacker2").createNewFile());
		screen.setting(MyPreferenceActivity.FOLDER_NAME, "PhotoHacker2");
		screen.menu(R.string.menu_save);
		assertEquals(text(R.string.msg_save_ng), Screen.toast());
	}

	@Test
	public void shareSendsTheSavedJpeg() {
		screen.open(Screen.picture(100, 100));
		screen.menu(R.string.menu_share);
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());
	}

	@Test
	public void resetLoadsTheLastPictureAgain() {
		screen.open(Screen.picture(100, 100));
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_delete);
		screen.menu(R.string.menu_reset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.msg_reset), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		assertTrue(Screen.reddish(screen.pixel(25, 25)));
		assertEquals(imageView.DRAW_LINE, imageView.MODE);
	}

	@Test
	public void settingsSetTheQualityOfTheNextPicture() {
		screen.menu(R.string.menu_setting);
		assertEquals(MyPreferenceActivity.class.getName(),
				shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
		screen.open(Screen.picture(100, 100));
		screen.setting(MyPreferenceActivity.QUALITY, "0.6");
		assertEquals(0.6f, imageView.scale_ini, 0);
		assertEquals(text(R.string.msg_reset_quality), Screen.toast());
	}

	@Test
	public void howToShowsItsText() {
		screen.menu(R.string.menu_howto);
		assertEquals(text(R.string.txt_howto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backDoesNotCloseTheProgressDialog() {
		MyProgressDialog progress = new MyProgressDialog(screen.activity);
		progress.show();
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(progress.isShowing());
	}

	@Test
	public void closingTheScreenFreesTheBitmaps() {
		screen.open(Screen.picture(100, 100));
		screen.controller.pause().stop().destroy();
		assertTrue(imageView.bmp_base.isRecycled() && imageView.bmp_show.isRecycled());
	}
}
