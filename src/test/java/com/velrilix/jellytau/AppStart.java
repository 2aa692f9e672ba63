package com.velrilix.jellytau;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity created, started and resumed with Robolectric as the host. */
@RunWith(HostRunner.class)
public class AppStart {
    @Test
    public void start() {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity shows: " + webView.getClass().getName() + " at " + shadowOf(webView).getLastLoadedUrl());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
