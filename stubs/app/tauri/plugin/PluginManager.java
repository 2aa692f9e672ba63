// Stand-in for Tauri's PluginManager: the manager (a), the first activity registered (b), the
// plugin handles by name (c) and the activity-result launcher kept (d).
package app.tauri.plugin;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static Activity b;
    public static final Map<String, PluginHandle> c = new LinkedHashMap<>();
    public static a_2 d;
}
