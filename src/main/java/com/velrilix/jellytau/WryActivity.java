package com.velrilix.jellytau;

import Z.F;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.tauri.plugin.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the frontend: a WebView as the whole content, loading the address that Tauri serves, and
 * the activity-result registrations that the plugins use.
 */
public abstract class WryActivity extends Activity {
    private static final String FRONTEND_URL = "http://tauri.localhost";

    private final List<F> resultCallbacks = new ArrayList<>();

    protected WebView webView;

    /** Whether back first walks the WebView's history. */
    public abstract boolean s();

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

    /** Registers a contract with its result callback; the request code is its place in the list. */
    public final a_2 k(a_2 contract, F callback) {
        resultCallbacks.add(callback);
        return contract.register(this, resultCallbacks.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        deliverResult(requestCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        deliverResult(requestCode, Arrays.toString(grantResults));
    }

    /** Hands a result to the callback registered under requestCode, if k registered one. */
    private void deliverResult(int requestCode, Object result) {
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            resultCallbacks.get(requestCode).a(result);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (s() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
