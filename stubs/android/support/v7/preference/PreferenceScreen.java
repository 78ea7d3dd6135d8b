/*
 * Stand-in for preference-v7's PreferenceScreen (no registry serves that library): the preferences
 * of one screen, in the order of the XML.
 */
package android.support.v7.preference;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen() {
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.key, key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen from the list that showed it. */
    public void onDetached() {
        for (Preference preference : preferences) {
            // Unlike the library, this clears change listeners.
            preference.changeListener = null;
        }
    }
}
