// Stand-in for AndroidX core's ViewCompat.requestApplyInsets.
package K;

import android.view.View;

public final class G_2 {
    private G_2() {}

    public static void c(View view) {
        view.requestApplyInsets();
    }
}
