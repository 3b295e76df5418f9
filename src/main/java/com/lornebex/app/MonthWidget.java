/*
 * An app widget provider that hands all work to WidgetUpdater. Updates and disabling call
 * refreshAll, while an options change updates only the widget id it reports.
 */
package com.lornebex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class MonthWidget extends AppWidgetProvider {
	@Override
	public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		WidgetUpdater.refreshAll(context);
	}
	@Override
	public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
		WidgetUpdater.updateWidget(context, manager, appWidgetId);
	}
	@Override
	public final void onDisabled(Context context) {
		WidgetUpdater.refreshAll(context);
	}
}
