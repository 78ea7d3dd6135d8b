package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's layout, installs its toolbar as the action bar with
 * Up to the parent screen, and adds the preferences item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of a screen's parent classes is an activity of this app. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String flavour) {
            for (String name : activity.getParentClassNamesArray()) {
                if (activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // The bar's colour is handed on once the subclass has built its views.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                }
            });
        }
    }

    /** barColor: background for the music controls (-1 none); textColor: -1 uses the theme. */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
