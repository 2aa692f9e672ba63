package com.velrilix.jellytau;

import Z.F;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base activity that registers with PluginManager on first creation and walks the registered
 * plugin handles on configuration change, new intent, restart and destroy.
 */
public abstract class TauriActivity extends WryActivity {

  @Override
  public final boolean s() {
    return false;
  }

  public final PluginManager getPluginManager() {
    return PluginManager.a;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    super.onConfigurationChanged(newConfig);
    Collection<PluginHandle> values = (Collection<PluginHandle>) PluginManager.c.values();

    for (PluginHandle handle : values) {
      Plugin plugin =  handle.a;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only the first live instance sets PluginManager.b and runs the registrations below;
    // onDestroy clears it, so a relaunched or recreated instance registers again.
    if (PluginManager.b != null) {
      return;
    }
    PluginManager.b = this;
    this.k(new app.tauri.plugin.a_2(0), new F(2));
    this.k(new app.tauri.plugin.a_2(0), new F(3));
    // Of the three registrations, only this last result is kept, in PluginManager.d.
    PluginManager.d =
        this.k(new app.tauri.plugin.a_2(1), new F(1));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (PluginManager.b == this) {
      PluginManager.b = null;
      PluginManager.d = null;
    }

    PluginManager pluginManager = PluginManager.a;
    Collection<PluginHandle> values = (Collection<PluginHandle>) PluginManager.c.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.a;
      plugin.getClass();
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    super.onNewIntent(intent);
    Collection<PluginHandle> values = (Collection<PluginHandle>) PluginManager.c.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.a;
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();

    PluginManager pluginManager = PluginManager.a;
    Collection<PluginHandle> values = (Collection<PluginHandle>) PluginManager.c.values();

    for (PluginHandle pluginHandle : values) {
      Plugin plugin = pluginHandle.a;
      plugin.getClass();
    }
  }
}
