// Stand-in for AndroidX core's WindowInsetsCompat, over the platform's WindowInsets.
package K;

import android.os.Build;
import android.view.WindowInsets;

import C.d_2;

public final class z0_2 {
    public final Impl a;

    public z0_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** The platform's types for typeMask: 1 status, 2 navigation, 4 caption bars, 128 display cutout. */
    static int platformTypes(int typeMask) {
        int types = 0;
        if ((typeMask & 1) != 0) types |= WindowInsets.Type.statusBars();
        if ((typeMask & 2) != 0) types |= WindowInsets.Type.navigationBars();
        if ((typeMask & 4) != 0) types |= WindowInsets.Type.captionBar();
        if ((typeMask & 128) != 0) types |= WindowInsets.Type.displayCutout();
        return types;
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of typeMask (see platformTypes). */
        @SuppressWarnings("deprecation")
        public d_2 f(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(platformTypes(typeMask));
                return new d_2(i.left, i.top, i.right, i.bottom);
            }
            return new d_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
