// Stand-in for AndroidX core's OnApplyWindowInsetsListener.
package K;

import android.view.View;

public interface r_2 {
    z0_2 a(View view, z0_2 insets);
}
