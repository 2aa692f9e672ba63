// Stand-in for Tauri's activity-result callbacks; with no plugin to hand a result to, it logs it.
package app.tauri.plugin;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

public final class PluginResultCallback<O> implements ActivityResultCallback<O> {
    public final int id;

    public PluginResultCallback(int id) {
        this.id = id;
    }

    @Override
    public void onActivityResult(O result) {
        Log.d("PluginManager", "activity result for callback " + id + ": " + result);
    }
}
