// Stand-in for the insets-controller helper built from the decor view (AndroidX core).
package C;

import android.view.View;

public final class h_2 {
    public final View a;

    public h_2(View decorView) {
        this.a = decorView;
    }
}
