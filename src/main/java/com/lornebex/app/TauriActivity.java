package com.lornebex.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import unnamed.ActivityRef;
import unnamed.CollectionUtilsKt;
import unnamed.EqualityKt;

/**
 * Of the lifecycle events, only onResume reaches plugin handles.
 */
public abstract class TauriActivity extends WryActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Register this activity with the plugin manager
    PluginManager.b(this);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Every handle in PluginManager.d is called with this activity on each resume.
    for (PluginHandle handle : PluginManager.d.values()) {
      handle.b.b(this);
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }

    // Remove and update the plugin manager references
    PluginManager.b.remove(this);
    // If this activity was PluginManager.c, it is replaced by the first remaining key of
    // PluginManager.b, or by null when none remain.
    if (EqualityKt.areEqual(PluginManager.c, this)) {
      PluginManager.c = (ActivityRef) CollectionUtilsKt.firstOrNull(PluginManager.b.keySet());
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (PluginHandle handle : PluginManager.d.values()) {
      // Nothing is forwarded to plugins for this event.
    }
  }

  /**
   * Returns the static PluginManager.a, so all activities share one instance.
   */
  public final PluginManager getPluginManager() {
    return PluginManager.a;
  }

  @Override
  public final boolean supportsNativeBack() {
    return false;
  }
}
