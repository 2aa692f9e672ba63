package com.velrilix.jellytau;

import android.webkit.JavascriptInterface;

/** The object that the page calls for the current insets. */
final class InsetsJsInterface {
    @JavascriptInterface
    public final String getInsets() {
        return WindowInsetsBridge.INSTANCE.currentJson();
    }
}
