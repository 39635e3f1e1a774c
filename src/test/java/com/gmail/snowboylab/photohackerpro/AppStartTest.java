package com.gmail.snowboylab.photohackerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void splashOpensMainActivityAfter500ms() {
		MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).create().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainActivityDrawsTheStartScreenAtTheViewsSize() {
		Screen screen = new Screen();
		MyGLView glView = screen.glView;
		ImageView renderer = screen.imageView;
		assertTrue(glView.getWidth() > 0 && glView.getHeight() > 0);
		assertEquals(glView.getWidth(), renderer.view_width);
		assertEquals(glView.getHeight(), renderer.view_height);
		assertEquals("1.0", renderer.app_var);
		assertNotNull(renderer.bmp_bg);
		assertFalse(renderer.bitmap_Available);
	}

	@Test
	public void settingsShowTheirValuesAsSummaries() {
		MyPreferenceActivity settings = Robolectric.setupActivity(MyPreferenceActivity.class);
		EditTextPreference folder = (EditTextPreference) settings.findPreference(MyPreferenceActivity.FOLDER_NAME);
		ListPreference quality = (ListPreference) settings.findPreference(MyPreferenceActivity.QUALITY);
		assertEquals("PhotoHacker", folder.getSummary());
		assertEquals("Normal", quality.getSummary());

		folder.setText("Edited");
		quality.setValue("0.6");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Edited", folder.getSummary());
		assertEquals("High", quality.getSummary());
	}
}
