// Stand-in for Tauri's Android Plugin base class; this project registers no plugin.
package app.tauri.plugin;

public class Plugin {
}
