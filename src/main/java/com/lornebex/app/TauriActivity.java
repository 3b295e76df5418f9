package com.lornebex.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Of the lifecycle events, only onResume reaches plugin handles.
 */
public abstract class TauriActivity extends WryActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Register this activity with the plugin manager
    PluginManager.onCreate(this);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Every handle in PluginManager.plugins is called with this activity on each resume.
    for (PluginHandle handle : PluginManager.plugins.values()) {
      handle.instance.onResume(this);
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }

    // Remove and update the plugin manager references
    PluginManager.activities.remove(this);
    // If this activity was the current one, it is replaced by the first remaining registered
    // activity, or by null when none remain.
    if (Intrinsics.areEqual(PluginManager.currentActivity, this)) {
      PluginManager.currentActivity = CollectionsKt.firstOrNull(PluginManager.activities.keySet());
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (PluginHandle handle : PluginManager.plugins.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  /**
   * Returns the static PluginManager.INSTANCE, so all activities share one instance.
   */
  public final PluginManager getPluginManager() {
    return PluginManager.INSTANCE;
  }

  @Override
  public final boolean supportsNativeBack() {
    return false;
  }
}
