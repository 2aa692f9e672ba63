package com.velrilix.jellytau;

import android.content.res.Configuration;
import android.os.Bundle;

import com.velrilix.jellytau.player.JellyTauPlayer;
import com.velrilix.jellytau.security.SecureStorage;

import java.lang.ref.WeakReference;

/** The launcher activity: sets up the player, storage, screen wake and insets for the frontend. */
public class MainActivity extends TauriActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JellyTauPlayer.setActivity(this);
        JellyTauPlayer.initialize(this);
        SecureStorage.initialize(this);
        ScreenWakeManager.activityRef = new WeakReference<>(this);
        WindowInsetsBridge.INSTANCE.install(this);
        getWindow().getDecorView().post(new DeferredAction(this, 0));
    }

    /** Runs once the WebView is in place: insets bridge, its JS interface and the unmute script. */
    public void onDeferredAction() {
        WindowInsetsBridge.INSTANCE.attachWebView(webView);
        webView.addJavascriptInterface(WindowInsetsBridge.INSTANCE.jsInterface(), "JellyTauInsets");
        webView.post(new DeferredAction(webView, 5));
    }

    /** Hides the system bars (immersive) or restores them; callable from any thread. */
    public void setImmersiveMode(boolean immersive) {
        runOnUiThread(new DeferredAction(this, immersive ? 4 : 3));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        getWindow().getDecorView().post(new DeferredAction(this, 2));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PictureInPictureManager.INSTANCE.onPipModeChanged(this, isInPictureInPictureMode);
    }
}
