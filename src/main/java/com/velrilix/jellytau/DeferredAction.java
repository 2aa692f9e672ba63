package com.velrilix.jellytau;

import K.A0_2;
import K.B0_2;
import K.D0_2;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import v0.V_2;

/**
 * One Runnable whose behaviour is picked by action. Cases 0 to 4 need target to be a MainActivity,
 * and any other value needs a WebView. A wrong type fails with ClassCastException only when the
 * task runs.
 */
public final class DeferredAction implements Runnable {
    public final int action;
    public final KeyEvent.Callback target;

    public DeferredAction(KeyEvent.Callback v, int i) {
        this.action = i;
        this.target = v;
    }

    @Override
    public final void run() {
        int i = this.action;
        KeyEvent.Callback callback = this.target;
        switch (i) {
            // Actions 0 and 1 behave the same way.
            case 0:
                MainActivity mainActivity = (MainActivity) callback;
                P1.g_2.e("this$0", mainActivity);
                mainActivity.onDeferredAction();
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) callback;
                P1.g_2.e("this$0", mainActivity2);
                mainActivity2.onDeferredAction();
                return;
            case 2:
                MainActivity activity = (MainActivity) callback;
                P1.g_2.e("this$0", activity);
                PictureInPictureManager.INSTANCE.enterPip(activity);
                return;
            case 3:
                Activity activity2 = (MainActivity) callback;
                Window window = activity2.getWindow();
                View decorView = activity2.getWindow().getDecorView();
                C.h_2 decorCallback = new C.h_2(decorView);
                V_2 controller;
                int sdk = Build.VERSION.SDK_INT;
                // Window.getInsetsController exists only from API 30, so lower levels build one of
                // the other controller types.
                if (sdk >= 30) {
                    D0_2 d0 = new D0_2(window.getInsetsController(), decorCallback);
                    d0.f = window;
                    controller = d0;
                } else if (sdk >= 26) {
                    controller = new B0_2(window, decorCallback);
                } else {
                    controller = new A0_2(window, decorCallback);
                }
                controller.L(7);
                Log.d("ImmersiveMode", "system bars restored");
                return;
            case 4:
                Activity activity3 = (MainActivity) callback;
                Window window2 = activity3.getWindow();
                // Builds the same controller as case 3; keep the two in step.
                View decorView2 = activity3.getWindow().getDecorView();
                C.h_2 decorCallback2 = new C.h_2(decorView2);
                V_2 controller2;
                int sdk2 = Build.VERSION.SDK_INT;
                if (sdk2 >= 30) {
                    D0_2 d02 = new D0_2(window2.getInsetsController(), decorCallback2);
                    d02.f = window2;
                    controller2 = d02;
                } else if (sdk2 >= 26) {
                    controller2 = new B0_2(window2, decorCallback2);
                } else {
                    controller2 = new A0_2(window2, decorCallback2);
                }
                controller2.I();
                controller2.z();
                Log.d("ImmersiveMode", "system bars hidden");
                return;
            // Every action outside 0 to 4 lands here.
            default:
                WebView webView = (WebView) callback;
                P1.g_2.e("$webView", webView);
                // Each run adds another MutationObserver on document.body and another volumechange
                // listener to every existing video, so running it twice doubles them.
                webView.evaluateJavascript("(function() {\n  console.log('[Android] Ensuring video elements are unmuted');\n  const videos = document.getElementsByTagName('video');\n  for (let video of videos) {\n    video.muted = false;\n    video.volume = 1.0;\n    console.log('[Android] Video unmuted, volume:', video.volume, 'muted:', video.muted);\n\n    // NOTE: deliberately no audio-focus calls here.\n    //\n    // WebView already manages audio focus for <video> through\n    // Chromium's own AudioFocusDelegate. Requesting AUDIOFOCUS_GAIN\n    // again from MainActivity made two requesters compete inside one\n    // uid: the grant was immediately followed by AUDIOFOCUS_LOSS\n    // (~45ms), whose handler paused playback - so arming background\n    // audio, or simply pressing play, paused the video in a loop.\n    //\n    // ExoPlayer is the third potential owner and stays authoritative\n    // for native playback (JellyTauPlayer manages its own focus).\n    // Leave focus to whichever engine is actually rendering.\n    video.addEventListener('volumechange', function() {\n      console.log('[Android] Video volume changed - volume:', this.volume, 'muted:', this.muted);\n    });\n  }\n\n  // Monitor for new video elements\n  const observer = new MutationObserver(() => {\n    const videos = document.getElementsByTagName('video');\n    for (let video of videos) {\n      if (video.muted) {\n        video.muted = false;\n        video.volume = 1.0;\n        console.log('[Android] New video found and unmuted');\n      }\n    }\n  });\n  observer.observe(document.body, { childList: true, subtree: true });\n  console.log('[Android] Video unmute observer installed');\n})();",
                        null);
                return;
        }
    }
}
