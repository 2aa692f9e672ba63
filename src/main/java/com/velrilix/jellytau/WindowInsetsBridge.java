/*
 * Keeps the latest system-bar and display-cutout insets, in CSS pixels, in static fields and
 * mirrors them into one WebView as --jt-inset-top, -right, -bottom and -left on the document
 * element, followed by a jellytau-insets-changed event. install sets a decor-view listener that
 * converts and stores new insets and then calls push. attachWebView records the view and pushes
 * right away, so calling install and attachWebView in either order leaves the page updated. push
 * posts the script through WebViewJsTask code 2, which calls evaluateScript on the view's thread.
 * currentJson and jsInterface let page code read the same stored values on demand.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Injects safe-area insets into the WebView as CSS custom properties.
 *
 * CSS vars are set on the document element so any stylesheet can use them.
 */
public final class WindowInsetsBridge {

    private WindowInsetsBridge() {}

    public static final WindowInsetsBridge INSTANCE = new WindowInsetsBridge();

    /**
     * Volatile so reads from other threads see the listener's latest write; all four are 0 until
     * the first insets pass.
     */
    private static volatile int top;
    private static volatile int right;
    private static volatile int bottom;
    private static volatile int left;

    /**
     * Holds a single view; attaching another replaces it, and the earlier view gets no further
     * updates.
     */
    private static WebView webView;

    public static void evaluateScript(WebView view, String js) {
        Intrinsics.checkNotNullParameter(view, "$view");
        Intrinsics.checkNotNullParameter(js, "$js");
        view.evaluateJavascript(js, null);
    }

    public final void attachWebView(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "view");
        WindowInsetsBridge.webView = webView;
        push();
    }

    private final void push() {
        WebView view = webView;
        // Before a view is attached, insets are only stored; attachWebView pushes them later.
        if (view == null) return;
        // The values are ints, so each property becomes a plain length, for example top 24 gives
        // '24px'.
        String js = StringsKt.trimIndent("\n            (function() {\n              var s = document.documentElement.style;\n              s.setProperty('--jt-inset-top', '" + top + "px');\n              s.setProperty('--jt-inset-right', '" + right + "px');\n              s.setProperty('--jt-inset-bottom', '" + bottom + "px');\n              s.setProperty('--jt-inset-left', '" + left + "px');\n              window.dispatchEvent(new CustomEvent('jellytau-insets-changed'));\n            })();\n        ");
        // Posting runs the script on the WebView's UI thread, where evaluateJavascript must be
        // called; code 2 selects WebViewJsTask's default branch.
        view.post(new WebViewJsTask(view, js, 2));
    }

    public final void install(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Density is captured once, so a later density change is not applied until install runs
        // again.
        final float density = activity.getResources().getDisplayMetrics().density;
        View decor = activity.getWindow().getDecorView();
        OnApplyWindowInsetsListener insetListener =
                (view, insets) -> {
                    Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
                    Intrinsics.checkNotNullParameter(insets, "insets");
                    // For a combined type mask, each side is the larger of the bar and cutout
                    // insets on that side.
                    Insets r = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    Intrinsics.checkNotNullExpressionValue(r, "getInsets(...)");
                    // Scales raw pixel insets by the display density.
                    CssPixelConverter toCssPx = new CssPixelConverter(density);
                    top = toCssPx.invoke(r.top).intValue();
                    right = toCssPx.invoke(r.right).intValue();
                    bottom = toCssPx.invoke(r.bottom).intValue();
                    left = toCssPx.invoke(r.left).intValue();
                    Log.d("WindowInsetsBridge", "insets (css px): top="
                        + top + " right=" + right + " bottom=" + bottom + " left=" + left);
                    push();
                    // Returns the insets unchanged instead of consuming them.
                    return insets;
                };
        // Replaces any insets listener already set on the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(decor, insetListener);
        // Asks for an insets pass now, so the listener runs without waiting for the next change.
        ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
    }

    /// Returns the current insets as JSON.
    public final String currentJson() {
        // The ints need no quoting, for example {"top":24,"right":0,"bottom":16,"left":0}.
        return "{\"top\":" + top
                + ",\"right\":" + right
                + ",\"bottom\":" + bottom
                + ",\"left\":" + left + "}";
    }

    /** Returns the object exposed to JavaScript. */
    public final Object jsInterface() {
        // Builds a new object on each call.
        return new InsetsJsInterface();
    }
}
