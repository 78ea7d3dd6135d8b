package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as Android would from the manifest's MAIN/LAUNCHER entry,
 * and prints what the launcher shows. With -Dscreen=TITLE it taps that row of the launcher and prints
 * the screen it opens. The README's start command runs it; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The launcher as Android starts it: the activity of the package's launch intent. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return open(intent);
    }

    /** The app's services, one instance each, as Android keeps a started or bound service. */
    private static final Map<String, Service> services = new HashMap<>();
    private static Application servicesOwner;
    private static int startId;

    /** The running instance of the service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        // Robolectric gives each test a new Application. Without this reset, a test would get the
        // services of the test before it.
        if (servicesOwner != RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesOwner = RuntimeEnvironment.getApplication();
        }
        // create() runs onCreate once, when the instance is first made.
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get()));
    }

    /** Stops the service as Android does: it is destroyed, and the next intent creates a new instance. */
    static void stop(Class<? extends Service> type) {
        // Removed before onDestroy, so the destroyed instance is never handed out again.
        Service service = services.remove(type.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Runs what the main thread has queued and hands each started service its intent, as Android
     * would: an IntentService's work runs on its own worker thread, which this waits for.
     */
    static void settle() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // This loops until no started service is waiting, because main-thread work and service
        // work can start further services.
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // startId counts across all services and tests and is never reset; flags are always 0.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // mServiceLooper is the IntentService's own looper. Idling it runs the
                // onHandleIntent work that onStartCommand queued there.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    /**
     * Starts the activity the intent names, as Android would, and lets its main thread settle. The
     * host's part of playback: binding reaches the one AudioService, and every data source plays as
     * a two-second track (the length of the asset tones).
     */
    static Activity open(Intent intent) throws ClassNotFoundException {
        // Set before the activity is built, so that every player it prepares reports a two-second
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Binding to AudioService yields the binder of the instance that service() returns, so
        // tests and the screen share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service(AudioService.class).onBind(null));
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps the view that shows the text, and returns the activity that the tap starts. */
    static Activity tap(Activity activity, String text) throws ClassNotFoundException {
        View view = find(activity.getWindow().getDecorView(), text);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only a ListView content view is scrolled; any other screen with the text off-screen
        // fails the lookup.
        if (view == null && content instanceof ListView) {
            // A row below the screen: the user scrolls down to it.
            ((ListView) content).setSelection(((ListView) content).getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        // This climbs to a clickable ancestor. A row inside an AdapterView is clicked through the
        // list with its position instead, as a real tap would reach the item listener.
        while (!view.isClickable() && view.getParent() instanceof ViewGroup) {
            View parent = (View) view.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                // Null marks the click as done, so performClick is skipped.
                view = null;
                break;
            }
            view = parent;
        }
        if (view != null) {
            view.performClick();
        }
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // When the tap starts no activity, the same activity is returned.
        return next == null ? activity : open(next);
    }

    static View find(View view, String text) {
        // Views that are not VISIBLE, and their children, are skipped, as a user can't see them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact text match; the first match in depth-first view order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the activity's window shows, one line each, in view order. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line, so the output only lists shown words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(activity));
        // Without -Dscreen, or with it empty, only the launcher is printed.
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            activity = tap(activity, screen);
            System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(activity));
        }
    }
}
