package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {

    static AudioItem currentItem = null;
    static boolean isActive = false;
    static boolean awaitingPauseItem = false;
    static Context appContext;

    private static AudioServiceReceiver receiver ;

    boolean adsEnabled= true;
    private Runnable pendingAction; // action to run once the ad is done


    // stores the pending action and shows the ad; depending on the ad state the action runs before or right after showing it
    public final boolean showInterstitial(Activity activity,Runnable pendingAction) {
        // The action is stored first so every branch below can run it through runPendingAction,
        // which clears it, so it runs at most once.
        this.pendingAction = pendingAction;
        // In BEFORE_SHOW the action runs before the ad appears; the later check then finds nothing
        // pending.
        if (getAdState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        boolean shown = showAd(activity);
        // If the ad could not be shown, the action still runs so the caller's work is never lost.
        if (!shown || getAdState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        return shown;
    }



    protected abstract boolean isAdAvailable(Activity activity);
    protected abstract boolean isAdLoaded() ;
    protected abstract boolean showAd(Activity activity);
    protected abstract int getAdState();
    protected void onAdRequested(Activity activity){}



    /**
     * Call this method from the activity when ad just finished so we can perform any scheduled tasks
     */
    protected final void onAdFinished() {
        // Runs the action only for states that defer it until the ad ends; BEFORE_SHOW and
        // AFTER_SHOW have already run it.
        if (getAdState() == AdState.SHOWING || getAdState() == AdState.DISMISSED) {
            runPendingAction();
        }

        // Called whatever the state, so the ad helper always learns the interstitial cycle has
        // ended.
        AdHelper.onInterstitialDone();
    }


    /**
     * Call this method from the activity when the ad was dismissed; runs the pending action if it waits for dismissal
     */
    protected final void onAdDismissed() {
        // Only DISMISSED waits for dismissal; SHOWING-state actions are left for onAdFinished.
        if (getAdState() == AdState.DISMISSED ) {
            runPendingAction();
        }

        AdHelper.onInterstitialDone();
    }



    static void registerReceiver(Context context) {
        // A single static receiver is shared, so repeated calls never register twice.
        if (receiver == null) {
            // register the receiver
            IntentFilter intentFilter = new IntentFilter("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED keeps
            // these internal broadcasts away from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
            
        }
       
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Unregistering a receiver that is not registered with this context throws
                // IllegalArgumentException, which is caught so cleanup still completes.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            // Cleared even when unregistering failed, so a later registerReceiver can register a
            // fresh one.
            receiver = null; 
        }
        
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // The action is cleared after it runs; if run throws, it stays pending.
            pendingAction.run();
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                String intentAction = intent.getAction();

                if ("com.garnotec.ruqyahsyariyyahfullmp3.broadcast.STATE_CHANGED".equals(intentAction)){
                    String stateStr = intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE"); // here, only caching paused item so there is no need for any state except "Paused"
                    // valueOf throws if the extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Paused:
                            if (awaitingPauseItem) {
                                currentItem = intent.getParcelableExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.CURRENT_ITEM");
                                awaitingPauseItem=false;    // only the first "Paused" event after a request is kept
                            }
                            break;
                    }
                }

            }

        }
    };




}
