package com.velrilix.jellytau;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: MainActivity created, started and resumed with Robolectric as the host,
 * printing what it shows and what the app logged, the core stand-in's lines (JellyTauCore) among it.
 */
public class AppStart extends HostTestBase {
    @Test
    public void start() {
        System.out.println("MainActivity shows " + activity.webView.getClass().getName()
                + " loading " + shadowOf(activity.webView).getLastLoadedUrl());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
