// Stand-in for Tauri's PluginHandle: a registered plugin (a) under its name.
package app.tauri.plugin;

public class PluginHandle {
    public Plugin a;
}
