package com.velrilix.jellytau;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

/// Runs a WebView task selected by {@code action}: 0 hands the script to
/// the picture-in-picture manager, 1 loads the given URL, anything else
/// evaluates the script for the insets bridge.
public final class WebViewJsTask implements Runnable {
    public final int action;
    public final WebView webView;
    public final String js;

    /**
     * Arguments run (webView, js, action), unlike DeferredAction, which takes its action last
     * after the target.
     */
    public WebViewJsTask(WebView webView, String js, int action) {
        this.action = action;
        this.webView = webView;
        this.js = js;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                PictureInPictureManager.evaluateWebEvent(webView, js);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(webView, "$view");
                Intrinsics.checkNotNullParameter(js, "$it");
                // In this branch js holds a URL, not a script.
                webView.loadUrl(js);
                return;
            default:
                // Catches 2, the value used by WindowInsetsBridge.push, and any unknown action.
                WindowInsetsBridge.evaluateScript(webView, js);
                return;
        }
    }
}
