// Stand-in for Tauri's activity-result callbacks; with no plugin to hand a result to, it logs it.
package Z;

import android.util.Log;

public final class F {
    public final int id;

    public F(int id) {
        this.id = id;
    }

    public void a(Object result) {
        Log.d("PluginManager", "activity result for callback " + id + ": " + result);
    }
}
