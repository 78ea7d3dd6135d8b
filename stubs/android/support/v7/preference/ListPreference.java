/*
 * Stand-in for preference-v7's ListPreference (no registry serves that library): a choice among
 * entries, stored under its key in the default SharedPreferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, String key, CharSequence title, CharSequence summary,
                   CharSequence[] entries, CharSequence[] entryValues, String defaultValue) {
        super(context, key, title, summary);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value (or of the default value); null when it names no entry. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is written straight to the default SharedPreferences. In
                        // preference-v7, the preference's change listener is asked first and may
                        // veto the new value.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
