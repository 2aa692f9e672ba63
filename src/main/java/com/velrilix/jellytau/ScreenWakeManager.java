package com.velrilix.jellytau;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen on while the player reports being both visible and
 * playing. The flag is applied to the tracked activity on the main thread.
 */
public final class ScreenWakeManager {

    /**
     * Written under the manager's lock in updateWakeState but read without it in
     * applyKeepScreenOn.
     */
    public static final ScreenWakeState wakeState = new ScreenWakeState();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WeakReference<Activity> activityRef;

    public static final ScreenWakeManager INSTANCE = new ScreenWakeManager();

    /** Updates the desired state and applies it. Safe to call from any thread. */
    public final synchronized void updateWakeState(boolean isVisible, boolean isPlaying) {
        ScreenWakeState s = wakeState;
        // Both conditions are required: playing while hidden, or visible while paused, clears the
        // flag.
        s.keepScreenOn = isVisible && isPlaying;
        applyKeepScreenOn();
    }

    public static void applyKeepScreenOn() {
        boolean keepOn = wakeState.keepScreenOn;
        Activity capturedActivity = null;
        if (activityRef != null) {
            capturedActivity = activityRef.get();
        }
        // With no tracked activity, or one already collected, the state is only stored; a later
        // call applies it.
        if (capturedActivity == null) {
            return;
        }
        Handler handler = mainHandler;

        // keepOn is read before posting, so the task applies the value from this call, not a later
        // one.
        KeepScreenOnTask task = new KeepScreenOnTask(2, capturedActivity, keepOn);
        handler.post(task);
    }
}
