package com.velrilix.jellytau;

import K.G_2;
import K.I_2;
import K.U_2;
import K.r_2;
import K.z0_2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.WeakHashMap;

/**
 * Injects safe-area insets into the WebView as CSS custom properties.
 *
 * CSS vars are set on the document element so any stylesheet can use them.
 */
public final class WindowInsetsBridge {

    private WindowInsetsBridge() {}

    public static final WindowInsetsBridge INSTANCE = new WindowInsetsBridge();

    /**
     * Volatile makes each read see the latest write, but the four values are not updated as one,
     * so a reader can see a mix of old and new insets. All four are 0 until the first inset
     * callback.
     */
    private static volatile int top;
    private static volatile int right;
    private static volatile int bottom;
    private static volatile int left;

    private static WebView webView;

    public static void evaluateScript(WebView view, String js) {
        P1.g_2.e("$view", view);
        P1.g_2.e("$js", js);
        view.evaluateJavascript(js, null);
    }

    public final void attachWebView(WebView webView) {
        P1.g_2.e("view", webView);
        // Pushes right away, so a WebView attached after insets arrived still receives them.
        WindowInsetsBridge.webView = webView;
        push();
    }

    private final void push() {
        WebView view = webView;
        // With no WebView yet, the values stay stored and are pushed on attachWebView.
        if (view == null) return;
        String js = W1.c_2.C("\n            (function() {\n              var s = document.documentElement.style;\n              s.setProperty('--jt-inset-top', '" + top + "px');\n              s.setProperty('--jt-inset-right', '" + right + "px');\n              s.setProperty('--jt-inset-bottom', '" + bottom + "px');\n              s.setProperty('--jt-inset-left', '" + left + "px');\n              window.dispatchEvent(new CustomEvent('jellytau-insets-changed'));\n            })();\n        ");
        // Posted to the view's thread because WebView calls must run there. Action 2 selects
        // WebViewJsTask's script-evaluation branch.
        view.post(new WebViewJsTask(view, js, 2));
    }

    public final void install(Activity activity) {
        P1.g_2.e("activity", activity);
        final float density = activity.getResources().getDisplayMetrics().density;
        View decor = activity.getWindow().getDecorView();
        r_2 insetListener =
                (view, insets) -> {
                    P1.g_2.e("<anonymous parameter 0>", view);
                    P1.g_2.e("insets", insets);
                    // System bars plus display cutout.
                    C.d_2 r = insets.a.f(135);
                    P1.g_2.d("getInsets(...)", r);
                    // Scales raw pixel insets by the display density.
                    CssPixelConverter toCssPx = new CssPixelConverter(density);
                    // The inset fields map as a to left, b to top, c to right and d to bottom.
                    top = ((Number) toCssPx.invoke(r.b)).intValue();
                    right = ((Number) toCssPx.invoke(r.c)).intValue();
                    bottom = ((Number) toCssPx.invoke(r.d)).intValue();
                    left = ((Number) toCssPx.invoke(r.a)).intValue();
                    Log.d("WindowInsetsBridge", "insets (css px): top="
                        + top + " right=" + right + " bottom=" + bottom + " left=" + left);
                    push();
                    return insets;
                };
        WeakHashMap map = U_2.a;
        I_2.u(decor, insetListener);
        G_2.c(activity.getWindow().getDecorView());
    }

    /// Returns the current insets as JSON.
    public final String currentJson() {
        // Example: {"top":24,"right":0,"bottom":16,"left":0}.
        return "{\"top\":" + top
                + ",\"right\":" + right
                + ",\"bottom\":" + bottom
                + ",\"left\":" + left + "}";
    }

    /** Returns the object exposed to JavaScript. */
    public final Object jsInterface() {
        return new InsetsJsInterface();
    }
}
