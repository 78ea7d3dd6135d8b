/*
 * Stand-in for preference-v7's PreferenceFragmentCompat (no registry serves that library): shows
 * the preference screen as a list, each row its title and summary; a tap on a row lets the
 * preference be changed.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, made in onCreate. */
    protected PreferenceManager mPreferenceManager;
    /** The context the preferences are inflated with. */
    protected Context mStyledContext;
    /** True once the list exists, so that a new screen is bound at once. */
    protected boolean mInitDone;
    /** True once a screen has been set. */
    protected boolean mHavePrefs;
    /** Message 1 binds the screen to the list. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    /** Creates the preferences: sets mPreferenceManager.mPreferenceScreen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, with no theme applied; preference-v7 wraps it in the
        // preferenceTheme theme and throws when that attribute is missing.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView, where preference-v7 shows the screen in a RecyclerView.
        list = new ListView(mStyledContext);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(1);
        mInitDone = false;
        list = null;
        super.onDestroyView();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager == null || mPreferenceManager.mPreferenceScreen == null ? null : mPreferenceManager.mPreferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        final PreferenceScreen screen = mPreferenceManager.mPreferenceScreen;
        if (list == null || screen == null) {
            return;
        }
        final ArrayAdapter<Preference> adapter = new ArrayAdapter<Preference>(mStyledContext,
                android.R.layout.simple_list_item_2, android.R.id.text1, screen.preferences) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Preference preference = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        for (Preference preference : screen.preferences) {
            preference.changeListener = new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            };
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                screen.preferences.get(position).onClick();
            }
        });
    }
}
