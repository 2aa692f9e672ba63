// Stand-in for AndroidX core's insets controller from API 30, over Window.getInsetsController().
package K;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import v0.V_2;

public final class D0_2 extends V_2 {
    private final WindowInsetsController controller;
    public Window f;

    public D0_2(WindowInsetsController controller, C.h_2 decor) {
        this.controller = controller;
    }

    @Override
    public void L(int types) {
        controller.show(z0_2.platformTypes(types));
    }

    @Override
    public void I() {
        controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void z() {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
