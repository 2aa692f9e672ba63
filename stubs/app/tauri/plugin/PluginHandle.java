// Stand-in for Tauri's PluginHandle: a registered plugin under its name.
package app.tauri.plugin;

public class PluginHandle {
    public Plugin instance;
}
