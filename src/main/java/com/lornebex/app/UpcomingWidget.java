/*
 * Same forwarding as the other provider: an options change redraws just that appWidgetId through
 * WidgetUpdater.updateWidget, and both onUpdate and onDisabled call WidgetUpdater.refreshAll, so
 * the passed id array is never read.
 */
package com.lornebex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class UpcomingWidget extends AppWidgetProvider {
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
