/*
 * Base activity that ties the shared Tauri PluginManager to the activity lifecycle. onCreate
 * claims the static PluginManager.activity slot and registers activity-result launchers, and
 * onDestroy releases that slot only if this instance holds it. Configuration changes, new intents,
 * restarts and destruction each first run the superclass handler and then loop over every
 * registered plugin handle.
 */
package com.velrilix.jellytau;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;
import app.tauri.plugin.PluginResultCallback;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public abstract class TauriActivity extends WryActivity {

  @Override
  public final boolean handleBackNavigation() {
    return false;
  }

  public final PluginManager getPluginManager() {
    // Returns the process-wide singleton, so every activity instance shares the same plugin
    // registry.
    return PluginManager.INSTANCE;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    // The superclass handles the change before the plugin handles are visited.
    super.onConfigurationChanged(newConfig);
    Collection<PluginHandle> values = PluginManager.plugins.values();

    for (PluginHandle handle : values) {
      Plugin plugin =  handle.instance;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only the first live instance sets PluginManager.activity and runs the registrations below;
    // onDestroy clears it, so a relaunched or recreated instance registers again.
    if (PluginManager.activity != null) {
      return;
    }
    PluginManager.activity = this;
    // The integer given to each PluginResultCallback selects its handling; 2 and 3 serve the two
    // StartActivityForResult launchers, and 1 serves the permission launcher.
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PluginResultCallback<>(2));
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PluginResultCallback<>(3));
    // Of the three registrations, only this last launcher is kept, in
    // PluginManager.permissionsLauncher.
    PluginManager.permissionsLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PluginResultCallback<>(1));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only the owning instance clears the slot, so destroying a second instance leaves the live
    // registration in place.
    if (PluginManager.activity == this) {
      PluginManager.activity = null;
      // The launcher belongs to this activity's result registry, so it is cleared together with
      // the activity.
      PluginManager.permissionsLauncher = null;
    }

    Collection<PluginHandle> values = PluginManager.plugins.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.instance;
      plugin.getClass();
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    super.onNewIntent(intent);
    Collection<PluginHandle> values = PluginManager.plugins.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.instance;
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();

    Collection<PluginHandle> values = PluginManager.plugins.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.instance;
      plugin.getClass();
    }
  }
}
