package com.gmail.snowboylab.photohackerpro;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Edit list's edits, which run through the native library, on a grey picture with a red disc
 * of radius 10 at (25, 25).
 */
@RunWith(RobolectricTestRunner.class)
public class EditsTest {
	private static final int RED = Color.RED;
	private Screen screen;

	@Before
	public void openPicture() {
		screen = new Screen();
		screen.open(Screen.picture(100, 100));
		screen.brush(80);
	}

	@Test
	public void deleteRemovesThePaintedDisc() {
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_delete);
		assertFalse(Screen.reddish(screen.pixel(25, 25)));
		assertEquals(Screen.GREY, screen.pixel(25, 80));
	}

	@Test
	public void filterBlursOnlyThePaintedPart() {
		screen.brush(30);
		screen.stroke(17, 25, 17, 26);
		screen.edit(R.string.btn_filter);
		int blurred = screen.pixel(17, 25);
		assertTrue(Screen.reddish(blurred) && Color.green(blurred) > 20);
		assertEquals(RED, screen.pixel(33, 25));
	}

	@Test
	public void copyMakesAnUprightPieceOfThePaintedShape() {
		screen.stroke(25, 25, 25, 45);
		screen.edit(R.string.btn_copy);
		Bitmap piece = screen.imageView.bmp_mask;
		assertEquals(RED, piece.getPixel(piece.getWidth() / 2, 18));
		assertEquals(Screen.GREY, piece.getPixel(piece.getWidth() / 2, piece.getHeight() - 10));
		assertEquals(0, Color.alpha(piece.getPixel(0, 0)));
		assertEquals(RED, screen.pixel(25, 25));
		assertEquals(screen.glView.MASK_OPE, screen.glView.MODE2);
	}

	@Test
	public void cutAlsoRemovesThePieceFromThePicture() {
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_cut);
		Bitmap piece = screen.imageView.bmp_mask;
		assertEquals(RED, piece.getPixel(piece.getWidth() / 2, piece.getHeight() / 2));
		assertFalse(Screen.reddish(screen.pixel(25, 25)));
	}

	@Test
	public void grabFitsALooseStrokeToTheDisc() {
		screen.stroke(25, 20, 25, 40);
		screen.edit(R.string.btn_grab);
		Bitmap selection = screen.imageView.bmp_paint;
		assertTrue(Color.alpha(selection.getPixel(25, 25)) > 0);
		assertTrue(Color.alpha(selection.getPixel(25, 18)) > 0);
		assertEquals(0, Color.alpha(selection.getPixel(25, 45)));
		assertEquals(0, Color.alpha(selection.getPixel(10, 25)));
	}

	@Test
	public void cloningBlendsThePieceWherePasteCoversIt() {
		Bitmap picture = Screen.picture(100, 100);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(picture).drawRect(38, 38, 100, 100, blue);
		screen.open(picture);
		screen.brush(60);
		screen.stroke(25, 25, 26, 25);
		screen.edit(R.string.btn_copy);
		screen.edit(R.string.btn_paste);
		assertEquals(RED, screen.pixel(50, 50));
		screen.edit(R.string.btn_cancel);
		assertEquals(Color.BLUE, screen.pixel(50, 50));
		screen.edit(R.string.btn_cloning);
		int cloned = screen.pixel(50, 50);
		assertTrue(Color.blue(cloned) > 80 && Color.red(cloned) < 200);
	}

	@Test
	public void invertAndMosaicChangeOnlyThePaintedPart() {
		ImageView imageView = screen.imageView;
		screen.brush(30);
		screen.stroke(17, 25, 17, 26);
		assertEquals(0, imageView.callCppFunction(imageView.INVERT));
		assertEquals(Color.CYAN, screen.pixel(17, 25));
		assertEquals(RED, screen.pixel(33, 25));

		screen.stroke(33, 25, 33, 26);
		assertEquals(0, imageView.callCppFunction(imageView.FILTER_B));
		assertNotEquals(RED, screen.pixel(33, 25));
		assertEquals(Color.CYAN, screen.pixel(17, 25));
		assertEquals(RED, screen.pixel(25, 20));
	}
}
