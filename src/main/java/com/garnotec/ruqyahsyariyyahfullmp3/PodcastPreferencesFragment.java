package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;


	@Override
	public final void a() {
		// The preference manager is created in super.onCreate, so this must run after it.
		if (a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		PreferenceScreen screen = a_4.a(
				d_3, a_4.c);
		PreferenceManager manager = this.a_4;
		boolean changed = false;
		// Only a different screen replaces the current one; the old one is detached first.
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			changed=true;
		}
		if (changed && screen != null) {
			b=true;
			// Queues the bind message only if none is already pending, so the list binds once.
			if (c_3&& !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Kept so onResume can show the current play mode as its summary.
		playModePreference = (ListPreference) this.a_4.c.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the current selection as the summary each time the screen returns.
		playModePreference.a( (CharSequence) playModePreference.f().toString());


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// Registered in onResume and unregistered in onPause, so updates only reach the screen
			// while it is visible.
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
		Preference preference = findPreference(key);

		// Only list preferences get their summary updated to the new value.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a( listPreference.f());
		}
	}


}
