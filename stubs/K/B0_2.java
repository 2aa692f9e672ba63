// Stand-in for AndroidX core's insets controller for API 26 to 29; the same system UI flags.
package K;

import android.view.Window;

public final class B0_2 extends A0_2 {
    public B0_2(Window window, C.h_2 decor) {
        super(window, decor);
    }
}
