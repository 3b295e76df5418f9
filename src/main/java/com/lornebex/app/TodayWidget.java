/*
 * Forwards widget events to WidgetUpdater: an options change redraws only the affected widget id,
 * while updates and disabling both run refreshAll with the context alone, ignoring the ids passed
 * to onUpdate.
 */
package com.lornebex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class TodayWidget extends AppWidgetProvider {
    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager manager,
        int appWidgetId,
        Bundle newOptions) {
        WidgetUpdater.updateWidget(context, manager, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetUpdater.refreshAll(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        WidgetUpdater.refreshAll(context);
    }
}
