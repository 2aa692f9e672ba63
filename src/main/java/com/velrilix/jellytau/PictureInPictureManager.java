/*
 * Runs Android picture-in-picture for a player whose interface lives in a WebView while video is
 * drawn on a native surface. enterPip checks platform support and that native video is playing,
 * then builds params: an aspect ratio taken from the player's surface view and a single play/pause
 * RemoteAction whose PendingIntent broadcasts back into the app. onPipModeChanged does the rest.
 * On entry it hides the WebView (when on the native path), registers the receiver for those
 * broadcasts, and sends a JavaScript event. On exit it reverses those steps. Two statics hold the
 * shared state between entry and exit: hiddenWebView and receiver.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import com.velrilix.jellytau.player.JellyTauPlayer;

import java.util.Collections;

public final class PictureInPictureManager {
    /**
     * Broadcast action for the PiP button; setPackage keeps it inside this app, and the receiver
     * filters on it.
     */
    private static final String ACTION_MEDIA_CONTROL = "com.velrilix.jellytau.PIP_MEDIA_CONTROL";

    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_PLAY = 1;
    private static final int CONTROL_PAUSE = 2;

    /**
     * Separate request codes keep the play and pause PendingIntents distinct, because
     * PendingIntent matching ignores extras and FLAG_UPDATE_CURRENT would otherwise overwrite one
     * with the other.
     */
    private static final int REQUEST_PLAY = 101;
    private static final int REQUEST_PAUSE = 102;

    private static final String TAG = "PictureInPictureManager";

    /**
     * The WebView hidden on PiP entry, so exit restores that same instance; null when nothing is
     * hidden.
     */
    private static android.webkit.WebView hiddenWebView;
    /**
     * Non-null exactly while a receiver is registered; used to skip double registration and to
     * find what to unregister.
     */
    private static BroadcastReceiver receiver;

    public static final PictureInPictureManager INSTANCE = new PictureInPictureManager();

    private PictureInPictureManager() {
    }

    /**
     * Returns null when the player can't be obtained or its surface has no laid-out size, and
     * buildParams then leaves the aspect ratio unset.
     */
    private final Rational aspectRatioFor() {
        JellyTauPlayer player = null;
        try {
            player = JellyTauPlayer.Companion.getInstance();
        } catch (Exception ignored) {
        }
        View surfaceView = player != null ? player.getSurfaceView() : null;
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return null;
        }
        // A portrait 1080x1920 surface gives 0.5625, which is inside the range, so clampedRatio
        // returns ceil(562.5) = 563/1000.
        double ratio = (double) surfaceView.getWidth() / (double) surfaceView.getHeight();
        return clampedRatio(ratio);
    }

    private final PictureInPictureParams buildParams(Activity activity) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

        Rational aspectRatio = aspectRatioFor();
        if (aspectRatio != null) {
            builder.setAspectRatio(aspectRatio);
        }

        RemoteAction action = buildPlayPauseAction(activity);
        // The PiP window always shows exactly one action, a play or a pause button depending on
        // the current state.
        builder.setActions(Collections.singletonList(action));

        return builder.build();
    }

    private final RemoteAction buildPlayPauseAction(Activity activity) {
        boolean isPlaying;
        try {
            // Any failure reaching the player counts as not playing, so the Play button is
            // offered.
            isPlaying = JellyTauPlayer.Companion.getInstance().getExoPlayer().isPlaying();
        } catch (Exception ignored) {
            isPlaying = false;
        }

        // While playing, the button offers Pause (sending CONTROL_PAUSE); otherwise it offers
        // Play. Each choice carries its own request code.
        Quad<Integer, String, Integer, Integer> spec = isPlaying ?
                new Quad<>(Integer.valueOf(android.R.drawable.ic_media_pause), "Pause",
                        Integer.valueOf(CONTROL_PAUSE), Integer.valueOf(REQUEST_PAUSE)) :
                new Quad<>(Integer.valueOf(android.R.drawable.ic_media_play), "Play",
                        Integer.valueOf(CONTROL_PLAY), Integer.valueOf(REQUEST_PLAY));

        int controlType = spec.controlType.intValue();
        int requestCode = spec.requestCode.intValue();

        Intent intent = new Intent(ACTION_MEDIA_CONTROL)
                .putExtra(EXTRA_CONTROL_TYPE, controlType)
                .setPackage(activity.getPackageName());

        // FLAG_IMMUTABLE is set because nothing needs to fill in the intent. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Icon icon = Icon.createWithResource(activity, spec.iconRes.intValue());
        // The label serves as both the title and the content description.
        return new RemoteAction(icon, spec.label, spec.label, pendingIntent);
    }

    // Keeps the ratio within the range PiP accepts (1 / 2.39 to 2.39).
    private final Rational clampedRatio(double ratio) {
        double clamped = ratio;
        if (clamped < 0.41841004184100417) {
            clamped = 0.41841004184100417;
        } else if (clamped > 2.39) {
            clamped = 2.39;
        }
        // Cuts to thousandths toward 1, so the result stays within the range, e.g. 1920x1080
        // gives 1.7777… → 1777/1000 and the lower limit 0.41841… gives 419/1000.
        int scale = 1000;
        return new Rational((int) (clamped < 1 ? Math.ceil(clamped * scale) : clamped * scale), scale);
    }

    /**
     * Does nothing when no WebView is in the window; a WebView set to GONE is still found, since
     * it stays in the hierarchy.
     */
    private final void dispatchWebEvent(Activity activity, String eventName) {
        View rootView = activity.getWindow().getDecorView();

        android.webkit.WebView webView = findWebView(rootView);
        if (webView == null) {
            return;
        }

        // Posted so evaluateJavascript runs on the WebView's thread, whatever thread called this.
        webView.post(() -> evaluateWebEvent(webView, eventName));
    }

    /**
     * eventName is pasted inside single quotes in the script; the names this class passes are
     * fixed literals.
     */
    static final void evaluateWebEvent(android.webkit.WebView webView, String eventName) {
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('" + eventName + "'));",
                null
        );
    }

    /**
     * Depth-first search in child order that returns the first WebView met. It stops at a WebView
     * without looking inside it.
     */
    private final android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                android.webkit.WebView result = findWebView(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Hides only the first WebView found and records it in hiddenWebView; a missing WebView is
     * logged and leaves hiddenWebView untouched.
     */
    private final void hideWebView(Activity activity) {
        View rootView = activity.getWindow().getDecorView();

        android.webkit.WebView webView = findWebView(rootView);
        if (webView == null) {
            Log.w(TAG, "No WebView found to hide for PiP");
            return;
        }
        webView.setVisibility(View.GONE);
        hiddenWebView = webView;
        Log.d(TAG, "WebView hidden for PiP");
    }

    /**
     * True only when the player reports video, has a surface view, and the overlay manager reports
     * that surface attached. Any exception on the way yields false.
     */
    private final boolean isNativeVideoPath() {
        boolean onNativePath = false;
        try {
            JellyTauPlayer player = JellyTauPlayer.Companion.getInstance();
            if (player.isPlayingVideo() && player.getSurfaceView() != null && VideoOverlayManager.INSTANCE.isVideoSurfaceAttached()) {
                onNativePath = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "native video path check failed", e);
        }
        return onNativePath;
    }

    /**
     * Registers with the given activity and returns early if one is already registered, so
     * repeated PiP entries don't stack receivers.
     */
    private final void registerReceiver(Activity activity) {
        if (receiver != null) {
            return;
        }

        BroadcastReceiver newReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Checks for a null intent before reading the action, so a null intent is ignored.
                if (ACTION_MEDIA_CONTROL.equals(intent != null ? intent.getAction() : null)) {
                    int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                    JellyTauPlayer player;
                    try {
                        player = JellyTauPlayer.Companion.getInstance();
                    } catch (Exception ignored) {
                        // With no player there is nothing to control, and the actions are not
                        // refreshed either.
                        return;
                    }

                    // CONTROL_PLAY plays, CONTROL_PAUSE pauses; any other value, including the
                    // missing-extra default 0, changes nothing but still refreshes the actions.
                    if (controlType != CONTROL_PLAY) {
                        if (controlType == CONTROL_PAUSE) {
                            player.pause();
                        }
                    } else {
                        player.play();
                    }
                    // Rebuilds the action so the icon flips to match the new play state. Posted, so
                    // that it runs after the player's own posted play or pause.
                    activity.getWindow().getDecorView().post(
                            () -> PictureInPictureManager.INSTANCE.updatePipActions(activity));
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_MEDIA_CONTROL);
        // The overload taking an export flag exists from API 33; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(newReceiver, filter);
        }

        receiver = newReceiver;
        Log.d(TAG, "PiP media control receiver registered");
    }

    /**
     * Can be called with nothing hidden; the reference is cleared in every case.
     */
    private final void showWebView() {
        android.webkit.WebView webView = hiddenWebView;
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            Log.d(TAG, "WebView restored after PiP");
        }
        hiddenWebView = null;
    }

    /**
     * IllegalArgumentException, raised when the receiver isn't registered with this context, is
     * swallowed. The field is reset regardless, so a later entry registers afresh.
     */
    private final void unregisterReceiver(Activity activity) {
        BroadcastReceiver current = receiver;
        if (current != null) {
            try {
                activity.unregisterReceiver(current);
            } catch (IllegalArgumentException ignored) {
            }
        }
        receiver = null;
    }

    /**
     * Requires both device support and a native video path, so web-only playback never enters PiP.
     */
    public final boolean canEnterPip(Activity activity) {
        if (!isPipSupported(activity)) {
            return false;
        }
        return isNativeVideoPath();
    }

    /**
     * Returns false when PiP isn't allowed, on API below 26, or if the platform call throws;
     * otherwise it returns what the system reports.
     */
    public final boolean enterPip(Activity activity) {
        if (!canEnterPip(activity)) {
            Log.d(TAG, "Not entering PiP: no local video playing");
            return false;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            try {
                boolean entered = activity.enterPictureInPictureMode(buildParams(activity));
                Log.d(TAG, "enterPictureInPictureMode returned " + entered);
                return entered;
            } catch (Exception e) {
                Log.e(TAG, "Failed to enter PiP", e);
            }
        }
        return false;
    }

    /**
     * The API-level check comes first because the PiP platform API starts at API 26.
     */
    public final boolean isPipSupported(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Entry order is hide, register, event. Exit order is unregister, restore, event, then re-fit
     * the surface that was sized for the small window.
     */
    public final void onPipModeChanged(Activity activity, boolean isInPip) {
        if (isInPip) {
            if (isNativeVideoPath()) {
                hideWebView(activity);
            }
            registerReceiver(activity);
            // The event is sent even when the WebView was just hidden, since dispatchWebEvent
            // still finds it in the hierarchy.
            dispatchWebEvent(activity, "jellytau-pip-entered");
        } else {
            unregisterReceiver(activity);
            showWebView();
            dispatchWebEvent(activity, "jellytau-pip-exited");
            try {
                JellyTauPlayer.Companion.getInstance().fitSurfaceToScreen();
            } catch (Exception e) {
                Log.w(TAG, "Failed to re-fit surface after PiP", e);
            }
        }
    }

    /**
     * Does nothing outside PiP. The receiver calls it after each tap so the button matches the new
     * play state.
     */
    public final void updatePipActions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode()) {
            try {
                activity.setPictureInPictureParams(buildParams(activity));
            } catch (Exception e) {
                Log.w(TAG, "Failed to update PiP actions", e);
            }
        }
    }

    /**
     * Immutable holder of four values, used for the icon, label, control type and request code of
     * a PiP action. equals and hashCode dereference every field, so all four must be non-null.
     */
    public static final class Quad<A, B, C, D> {
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof Quad) {
                    Quad quad = (Quad) obj;
                    if (iconRes.equals(quad.iconRes) && label.equals(quad.label) && controlType.equals(quad.controlType) && requestCode.equals(quad.requestCode)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Computes ((iconRes*31 + label)*31 + controlType)*31 + requestCode from the fields' own
         * hashes.
         */
        public final int hashCode() {
            return this.requestCode.hashCode()
                    + ((this.controlType.hashCode()
                    + ((this.label.hashCode()
                    + (this.iconRes.hashCode() * 31)) * 31)) * 31);
        }

        public final String toString() {
            // Prints the fields under the generic names first to fourth, in constructor order.
            return "Quad(first=" + iconRes + ", second=" + label + ", third=" + controlType + ", fourth=" + requestCode + ")";
        }

        public Quad(A first, B second, C third, D fourth) {
            this.iconRes = first;
            this.label = second;
            this.controlType = third;
            this.requestCode = fourth;
        }

        public final A iconRes;
        public final B label;
        public final C controlType;
        public final D requestCode;
    }
}
