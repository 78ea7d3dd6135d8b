/*
 * Stand-in for preference-v7's Preference (no registry serves that library): one setting read from
 * the preferences XML. Only the members that the app's code calls.
 */
package android.support.v7.preference;

import android.content.Context;

public class Preference {

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** Told when the summary changes; the fragment's list refreshes through it. */
    Runnable changeListener;

    Preference(Context context, String key, CharSequence title, CharSequence summary) {
        this.context = context;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    /** Sets the summary shown under the title. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /** What a tap does; a plain preference does nothing. */
    void onClick() {
    }
}
