/*
 * Shows the preference screen defined in XML and keeps the summaries of the folder-name and
 * quality entries showing their current values. The change listener is registered in onResume and
 * removed in onPause, so summaries refresh only while the screen is visible. Each change refreshes
 * both summaries.
 */
package com.gmail.snowboylab.photohackerpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class MyPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String FOLDER_NAME = "FOLDER_NAME";
	public static final String QUALITY = "QUALITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		setValue();
	}

	private void setValue() {
		// The casts assume these keys exist in the XML with these preference types. Otherwise a
		// ClassCastException or NullPointerException is thrown.
		EditTextPreference edittext_preference = (EditTextPreference) getPreferenceScreen().findPreference(FOLDER_NAME);
		edittext_preference.setSummary(edittext_preference.getText());

		ListPreference list_preference = (ListPreference) getPreferenceScreen().findPreference(QUALITY);
		// getEntry gives the displayed label, not the stored value.
		list_preference.setSummary(list_preference.getEntry());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
