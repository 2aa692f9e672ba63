// Stand-in for AndroidX core's insets controller below API 26, over the window's system UI flags.
package K;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import v0.V_2;

@SuppressWarnings("deprecation")
public class A0_2 extends V_2 {
    private final Window window;
    private final View decor;

    public A0_2(Window window, C.h_2 decor) {
        this.window = window;
        this.decor = decor.a;
    }

    private void setFlags(int set, int clear) {
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() | set) & ~clear);
    }

    @Override
    public void L(int types) {
        if ((types & 1) != 0) {
            setFlags(0, View.SYSTEM_UI_FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((types & 2) != 0) {
            setFlags(0, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void I() {
        setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, 0);
    }

    @Override
    public void z() {
        setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
