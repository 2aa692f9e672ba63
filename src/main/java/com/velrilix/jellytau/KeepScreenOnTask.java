package com.velrilix.jellytau;

import android.app.Activity;
import android.view.WindowManager;

/** The task that ScreenWakeManager posts: action 2 sets or clears the window's keep-screen-on flag. */
public final class KeepScreenOnTask implements Runnable {
    private final int action;
    private final Activity activity;
    private final boolean keepOn;

    public KeepScreenOnTask(int action, Activity activity, boolean keepOn) {
        this.action = action;
        this.activity = activity;
        this.keepOn = keepOn;
    }

    @Override
    public void run() {
        if (action != 2) return;
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
