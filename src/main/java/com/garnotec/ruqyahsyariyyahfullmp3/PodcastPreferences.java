/*
 * Shows the app's preferences screen. It hosts PodcastPreferencesFragment in a container view and
 * sets up a toolbar as the action bar with an up button that closes the activity. The static
 * getDefaultPlayMode reads the saved play mode from the default shared preferences and falls back
 * to STREAM.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity  {

	protected Toolbar toolbar;

	public static PlayerType getDefaultPlayMode (Context context) {

			PlayerType defaultMode = PlayerType.STREAM;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences != null) {
				// The key must match the one the fragment looks up. When nothing is stored, the
				// STREAM name is returned, so valueOf maps it back to STREAM.
				String defModeStr = preferences.getString("DEFAULT_PLAY_MODE",defaultMode.name());
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlayerType constant.
				defaultMode = PlayerType.valueOf(defModeStr);
			}

		return defaultMode;
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	    setContentView(R.layout.podcast_preferences_layout);



		// replace rather than add, so the container holds only one preferences fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();



		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}

	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up in the action bar finishes this screen and returns to whatever launched it; super is
		// still called afterwards.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	protected void onResume() {
		super.onResume();

	}



    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tells AdHelper this activity stopped, on every onStop.
        AdHelper.onActivityStopped(this);
    }
}
