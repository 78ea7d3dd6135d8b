/*
 * Stand-in for preference-v7's PreferenceManager (no registry serves that library): inflates the
 * app's preferences XML (res/xml/preferences.xml) and holds the screen made from it.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The screen shown. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preferences XML into the given screen, or into a new one when it is null. */
    public PreferenceScreen inflateFromResource(Context context, PreferenceScreen root) {
        Resources resources = context.getResources();
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        // Unlike preference-v7, whose inflateFromResource takes the XML's resource id as an
        // argument, this stub always reads the xml resource named preferences.
        XmlResourceParser parser = resources.getXml(
                resources.getIdentifier("preferences", "xml", context.getPackageName()));
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Nested screens are flattened into one list here, whereas preference-v7 builds
                // the tree.
                if (event != XmlPullParser.START_TAG || "PreferenceScreen".equals(parser.getName())) {
                    continue;
                }
                AttributeSet attrs = Xml.asAttributeSet(parser);
                String key = attrs.getAttributeValue(ANDROID, "key");
                CharSequence title = text(resources, attrs, "title");
                CharSequence summary = text(resources, attrs, "summary");
                if ("ListPreference".equals(parser.getName())) {
                    screen.preferences.add(new ListPreference(context, key, title, summary,
                            resources.getTextArray(attrs.getAttributeResourceValue(ANDROID, "entries", 0)),
                            resources.getTextArray(attrs.getAttributeResourceValue(ANDROID, "entryValues", 0)),
                            attrs.getAttributeValue(ANDROID, "defaultValue")));
                } else {
                    // Any tag other than ListPreference becomes a plain Preference, whereas
                    // preference-v7 creates the class the tag names.
                    screen.preferences.add(new Preference(context, key, title, summary));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read the preferences XML", e);
        } finally {
            parser.close();
        }
        return screen;
    }

    private static CharSequence text(Resources resources, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? resources.getText(id) : attrs.getAttributeValue(ANDROID, name);
    }
}
