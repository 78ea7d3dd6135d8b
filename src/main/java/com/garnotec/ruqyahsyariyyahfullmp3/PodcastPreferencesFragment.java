/*
 * Preference fragment for the play-mode setting. onCreatePreferences inflates the screen and
 * installs it on the preference manager, then keeps the DEFAULT_PLAY_MODE list preference. From
 * onResume to onPause the fragment listens to the default shared preferences. Each change to a
 * list preference updates that preference's summary to the label of its selected entry.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;


	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Inflation needs the preference manager that super.onCreate sets up, so calling this
		// earlier fails fast.
		if (mPreferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		PreferenceScreen screen = mPreferenceManager.inflateFromResource(
				mStyledContext, mPreferenceManager.mPreferenceScreen);
		PreferenceManager manager = this.mPreferenceManager;
		boolean changed = false;
		// The old screen is detached only when a different screen replaces it; the same screen
		// leaves everything unchanged.
		if (screen != manager.mPreferenceScreen) {
			if (manager.mPreferenceScreen != null) {
				manager.mPreferenceScreen.onDetached();
			}
			manager.mPreferenceScreen = screen;
			changed=true;
		}
		if (changed && screen != null) {
			mHavePrefs=true;
			// At most one message 1 is queued, and only after init is done; the hasMessages check
			// prevents duplicates.
			if (mInitDone&& !mHandler.hasMessages(1)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}

		// Held for onResume, which shows the current entry label as the summary.
		playModePreference = (ListPreference) this.mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();

		// The summary is set from the saved entry label each time the screen resumes, before the
		// listener is registered.
		playModePreference.setSummary( playModePreference.getEntry().toString());


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// Paired with the unregister in onPause, so changes update summaries only while the
			// fragment is in the foreground.
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preferences that are not ListPreference, or keys with no preference on this screen
		// (null), are ignored.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary( listPreference.getEntry());
		}
	}


}
