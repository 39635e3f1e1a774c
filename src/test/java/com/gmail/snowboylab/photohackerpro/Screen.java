/*
 * Drives MainActivity under Robolectric the way a user would, then reads back what the user would
 * see. The constructor sets up the activity and finds the GL view and its image view, which touch
 * mapping and pixel reads both use. Each action idles the main looper afterwards, so posted work
 * is done before a test checks toasts or pixels. Touches are given in picture pixels and mapped to
 * view coordinates through the image view's offset and scale, with y flipped. pixel() undoes that
 * flip when reading the shown bitmap.
 */
package com.gmail.snowboylab.photohackerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity driven as a user drives it: menu items, buttons, Edit list rows, touches. */
class Screen {
	static final int GREY = Color.rgb(128, 128, 128);
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	final MyGLView glView;
	final ImageView imageView;

	Screen() {
		// Runs work posted during setup before the view tree is searched.
		idle();
		glView = find(activity.getWindow().getDecorView(), MyGLView.class);
		imageView = glView.imageView;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first and preorder, so the view itself wins, then the first match among its
	 * descendants; null when nothing matches.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** A grey picture with a red disc of radius 10 at (25, 25). */
	static Bitmap picture(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(GREY);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawCircle(25, 25, 10, red);
		return picture;
	}

	void menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	/** Changes a setting as MyPreferenceActivity would, then comes back to the screen, which reads it. */
	void setting(String key, String value) {
		// commit writes synchronously, so the value is stored before pause and resume make the
		// activity reread it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
		controller.pause().resume();
	}

	void button(int text) {
		String label = activity.getString(text);
		// Clicks every touchable Button whose text equals the label, so duplicate labels are all
		// clicked.
		for (View root : activity.getWindow().getDecorView().getRootView().getTouchables()) {
			if (root instanceof Button && label.contentEquals(((Button) root).getText())) root.performClick();
		}
		idle();
	}

	void edit(int row) {
		button(R.string.btn_edit);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row view is built fresh from the adapter just to read its text; every matching
			// row is clicked.
			View item = list.getAdapter().getView(i, null, list);
			if (activity.getString(row).contentEquals(((TextView) item.findViewById(R.id.text)).getText())) {
				list.performItemClick(item, i, i);
			}
		}
		idle();
	}

	/** Opens the picture through the menu's Gallery, which hands back a content URI. */
	void open(Bitmap picture) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://pictures/" + SystemClock.uptimeMillis());
		// The supplier makes a new stream on each read, so the picture can be opened more than
		// once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		menu(R.string.menu_gallery);
		answer(new Intent().setData(uri));
	}

	void answer(Intent data) {
		// Expects the last menu action to have started an activity for result; the reply is paired
		// with that request.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		idle();
	}

	void brush(int width) {
		// Only the first SeekBar in preorder is changed.
		find(activity.getWindow().getDecorView(), SeekBar.class).setProgress(width);
	}

	/** Touches the GL view along the picture's pixels (x, y, x, y, ...): down, moves, up. */
	void stroke(float... pixels) {
		for (int i = 0; i < pixels.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(action, pixels[i], pixels[i + 1]);
		}
		// pixels must hold at least one x, y pair; the up event repeats the last point.
		touch(MotionEvent.ACTION_UP, pixels[pixels.length - 2], pixels[pixels.length - 1]);
	}

	private void touch(int action, float x, float y) {
		float screenX = imageView.bx + x * imageView.scale_bmp;
		// Example: view_height 400, by 50, bitmap_height 100, scale 2, y 20 gives 400 - 50 - 80 *
		// 2 = 190.
		float screenY = imageView.view_height - imageView.by - (imageView.bitmap_height - y) * imageView.scale_bmp;
		glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screenX, screenY, 0));
	}

	/** The shown picture's pixel, upright. */
	int pixel(int x, int y) {
		// bmp_show is read bottom-up, so picture row 0 is bitmap row height - 1.
		return imageView.bmp_show.getPixel(x, imageView.bmp_show.getHeight() - 1 - y);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static boolean reddish(int color) {
		// Pure red (255, 0, 0) passes because 255 > 100; GREY fails because 128 is not above 228.
		return Color.red(color) > Color.green(color) + 100;
	}
}
