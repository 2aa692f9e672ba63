package com.velrilix.jellytau;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

/**
 * Hosts the frontend: a WebView as the whole content, loading the address that Tauri serves; as a
 * ComponentActivity it takes the activity-result registrations that the plugins use.
 */
public abstract class WryActivity extends ComponentActivity {
    private static final String FRONTEND_URL = "http://tauri.localhost";

    protected WebView webView;

    /** Whether back first walks the WebView's history. */
    public abstract boolean handleBackNavigation();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);
        new WebViewJsTask(webView, FRONTEND_URL, 1).run();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (handleBackNavigation() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
