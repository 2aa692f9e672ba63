package com.velrilix.jellytau;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import com.velrilix.jellytau.security.SecureStorage;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends HostTestBase {

    private WebView webView() {
        return activity.webView;
    }

    @Test
    public void startRegistersShowsTheFrontendAndBridgesTheInsets() {
        assertSame(activity, PluginManager.activity);
        assertTrue(PluginManager.permissionsLauncher.getContract() instanceof RequestMultiplePermissions);
        assertSame(webView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        ShadowWebView web = shadowOf(webView());
        assertEquals("http://tauri.localhost", web.getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        // The unmute script runs last, after the insets reached the page.
        assertTrue(web.getLastEvaluatedJavascript().contains("Video unmute observer installed"));
        Object js = web.getJavascriptInterface("JellyTauInsets");
        assertEquals(WindowInsetsBridge.INSTANCE.currentJson(),
                ((InsetsJsInterface) js).getInsets());
        assertTrue(core().get(0).startsWith("onCodecsDetected"));
    }

    @Test
    public void relaunchAfterCloseRegistersTheNewActivity() {
        controller.pause().stop().destroy();
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(relaunched, PluginManager.activity);
        PluginManager.permissionsLauncher.launch(new String[] {android.Manifest.permission.POST_NOTIFICATIONS});
        assertNotNull(shadowOf(relaunched).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInCssPixels() {
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 30, 144))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(45, 0, 0, 0))
                .build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        idle();
        String expected = "{\"top\":24,\"right\":10,\"bottom\":48,\"left\":15}";
        assertEquals(expected, WindowInsetsBridge.INSTANCE.currentJson());
        String pushed = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(pushed.contains("s.setProperty('--jt-inset-top', '24px');"));
        assertTrue(pushed.contains("s.setProperty('--jt-inset-right', '10px');"));
        assertTrue(pushed.contains("s.setProperty('--jt-inset-bottom', '48px');"));
        assertTrue(pushed.contains("s.setProperty('--jt-inset-left', '15px');"));
        assertTrue(pushed.contains("new CustomEvent('jellytau-insets-changed')"));
        Object js = shadowOf(webView()).getJavascriptInterface("JellyTauInsets");
        assertEquals(expected, ((InsetsJsInterface) js).getInsets());
    }

    @Test
    public void immersiveModeHidesAndRestoresTheSystemBars() {
        View decor = activity.getWindow().getDecorView();
        activity.setImmersiveMode(true);
        idle();
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        activity.setImmersiveMode(false);
        idle();
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void keepsTheScreenOnOnlyWhileVisibleAndPlaying() {
        ScreenWakeManager.INSTANCE.updateWakeState(true, true);
        idle();
        assertTrue(keepsScreenOn());
        ScreenWakeManager.INSTANCE.updateWakeState(true, false);
        idle();
        assertFalse(keepsScreenOn());
        ScreenWakeManager.INSTANCE.updateWakeState(true, true);
        ScreenWakeManager.INSTANCE.updateWakeState(false, true);
        idle();
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void pictureInPictureOnlyForNativeVideo() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.userLeaving();
        idle();
        assertFalse("no native video: no PiP", activity.isInPictureInPictureMode());

        player().loadWithMetadata(wav(5000), "v1", "Film", null, null, null, 5000L, "video", "[]", false);
        runUntil("video playing", () -> player().getExoPlayer().isPlaying());
        controller.userLeaving();
        idle();
        assertTrue(activity.isInPictureInPictureMode());
        PendingIntent pause = pipAction(102);
        assertNotNull("the one action offers Pause", pause);
        assertNull(pipAction(101));

        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertEquals(View.GONE, webView().getVisibility());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("'jellytau-pip-entered'"));

        pause.send();
        idle();
        assertFalse(player().getExoPlayer().isPlaying());
        assertNotNull("flipped to Play", pipAction(101));

        activity.onPictureInPictureModeChanged(false, new Configuration());
        idle();
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("'jellytau-pip-exited'"));
        player().stop();
        idle();
    }

    private PendingIntent pipAction(int requestCode) {
        Intent control = new Intent("com.velrilix.jellytau.PIP_MEDIA_CONTROL").setPackage(activity.getPackageName());
        return PendingIntent.getBroadcast(activity, requestCode, control,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void secureStorageSavesReadsDeletesAndDiscardsTamperedEntries() {
        SecureStorage storage = SecureStorage.getInstance();
        assertTrue(storage.saveToken("token", "s3cret"));
        assertEquals("s3cret", storage.getToken("token"));
        assertTrue(storage.deleteToken("token"));
        assertNull(storage.getCredential("token"));

        storage.saveCredential("api", "key-1");
        SharedPreferences prefs = activity.getSharedPreferences("jellytau_secure_prefs", 0);
        String stored = prefs.getString("api", null);
        assertFalse(stored.contains("key-1"));
        byte[] raw = android.util.Base64.decode(stored, android.util.Base64.DEFAULT);
        raw[raw.length - 1] ^= 1;
        prefs.edit().putString("api", android.util.Base64.encodeToString(raw, android.util.Base64.DEFAULT)).commit();
        assertNull(storage.getCredential("api"));
        assertFalse(prefs.contains("api"));
    }
}
