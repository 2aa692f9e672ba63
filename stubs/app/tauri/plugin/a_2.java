// Stand-in for the activity-result contracts that Tauri registers: kind 0 starts an activity for
// its result, kind 1 asks for permissions. Once registered with an activity it launches itself.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

public final class a_2 {
    public final int kind;
    private Activity activity;
    private int requestCode;

    public a_2(int kind) {
        this.kind = kind;
    }

    /** Binds the contract to the activity that delivers its result under requestCode. */
    public a_2 register(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        return this;
    }

    /** Launches with an Intent (kind 0) or the permission names (kind 1). */
    public void launch(Object input) {
        if (kind == 0) {
            activity.startActivityForResult((Intent) input, requestCode);
        } else {
            activity.requestPermissions((String[]) input, requestCode);
        }
    }
}
