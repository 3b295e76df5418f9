package com.lornebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Réveil du widget : relance la mise à jour des widgets.
 */
public final class WidgetRefreshReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Exceptions are swallowed so a failed refresh does not end the broadcast with a crash.
        // Errors still propagate.
        try {
            WidgetUpdater.refreshAll(context);
        } catch (Exception ignored) { /* widget best-effort */ }
    }
}
