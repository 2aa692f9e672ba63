// Stand-in for Tauri's PluginManager: the manager, the first activity registered, the plugin
// handles by name and the permission-request launcher kept.
package app.tauri.plugin;

import android.app.Activity;

import androidx.activity.result.ActivityResultLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    public static Activity activity;
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    public static ActivityResultLauncher<String[]> permissionsLauncher;
}
