/*
 * Stand-in for preference-v7's PreferenceFragmentCompat (no registry serves that library): shows
 * the preference screen as a list, each row its title and summary; a tap on a row lets the
 * preference be changed. The members keep the names the app's fragment uses.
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
    protected PreferenceManager a_4;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** True once the list exists, so that a new screen is bound at once. */
    protected boolean c_3;
    /** True once a screen has been set. */
    protected boolean b;
    /** Message 1 binds the screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    /** Creates the preferences: sets a_4.c. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    public Preference findPreference(CharSequence key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.findPreference(key);
    }

    private void bindPreferences() {
        final PreferenceScreen screen = a_4.c;
        if (list == null || screen == null) {
            return;
        }
        final ArrayAdapter<Preference> adapter = new ArrayAdapter<Preference>(d_3,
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
