/*
 * Runs one of several deferred UI actions chosen by an integer code, on the object held in target.
 * Codes 0 and 1 both call onDeferredAction on the MainActivity, 2 enters picture-in-picture, 3
 * shows the system bars, 4 hides them, and any other code treats target as a WebView and injects a
 * video-unmuting script. Because target is declared only as KeyEvent.Callback, each branch casts
 * it to the class that branch needs, and a code paired with the wrong kind of target fails with
 * ClassCastException when run executes.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 4 falls through to the WebView branch.
     */
    public final int action;
    /**
     * Cast to MainActivity for codes 0 to 4 and to WebView otherwise; both types implement
     * KeyEvent.Callback.
     */
    public final KeyEvent.Callback target;

    public DeferredAction(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // Throws if target was null, before onDeferredAction is reached.
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.onDeferredAction();
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) target;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                mainActivity2.onDeferredAction();
                return;
            case 2:
                MainActivity activity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                PictureInPictureManager.INSTANCE.enterPip(activity);
                return;
            case 3:
                Activity activity2 = (MainActivity) target;
                // The controller acts on this activity's window, using its decor view.
                WindowInsetsControllerCompat controller =
                        new WindowInsetsControllerCompat(activity2.getWindow(), activity2.getWindow().getDecorView());
                controller.show(WindowInsetsCompat.Type.systemBars());
                Log.d("ImmersiveMode", "system bars restored");
                return;
            case 4:
                Activity activity3 = (MainActivity) target;
                WindowInsetsControllerCompat controller2 =
                        new WindowInsetsControllerCompat(activity3.getWindow(), activity3.getWindow().getDecorView());
                controller2.hide(WindowInsetsCompat.Type.systemBars());
                // With this behavior a swipe from the edge shows the bars only for a short time,
                // after which they hide again.
                controller2.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                Log.d("ImmersiveMode", "system bars hidden");
                return;
            default:
                WebView webView = (WebView) target;
                Intrinsics.checkNotNullParameter(webView, "$webView");
                // The script unmutes every current video element at full volume, then installs a
                // MutationObserver on document.body that unmutes later-added videos only if they
                // are muted; the null callback discards the script's result.
                webView.evaluateJavascript("(function() {\n  console.log('[Android] Ensuring video elements are unmuted');\n  const videos = document.getElementsByTagName('video');\n  for (let video of videos) {\n    video.muted = false;\n    video.volume = 1.0;\n    console.log('[Android] Video unmuted, volume:', video.volume, 'muted:', video.muted);\n\n    // NOTE: deliberately no audio-focus calls here.\n    //\n    // WebView already manages audio focus for <video> through\n    // Chromium's own AudioFocusDelegate. Requesting AUDIOFOCUS_GAIN\n    // again from MainActivity made two requesters compete inside one\n    // uid: the grant was immediately followed by AUDIOFOCUS_LOSS\n    // (~45ms), whose handler paused playback - so arming background\n    // audio, or simply pressing play, paused the video in a loop.\n    //\n    // ExoPlayer is the third potential owner and stays authoritative\n    // for native playback (JellyTauPlayer manages its own focus).\n    // Leave focus to whichever engine is actually rendering.\n    video.addEventListener('volumechange', function() {\n      console.log('[Android] Video volume changed - volume:', this.volume, 'muted:', this.muted);\n    });\n  }\n\n  // Monitor for new video elements\n  const observer = new MutationObserver(() => {\n    const videos = document.getElementsByTagName('video');\n    for (let video of videos) {\n      if (video.muted) {\n        video.muted = false;\n        video.volume = 1.0;\n        console.log('[Android] New video found and unmuted');\n      }\n    }\n  });\n  observer.observe(document.body, { childList: true, subtree: true });\n  console.log('[Android] Video unmute observer installed');\n})();",
                        null);
                return;
        }
    }
}
