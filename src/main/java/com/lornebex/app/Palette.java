/*
 * Sets widget text colours on RemoteViews. On API 31 and above both a light and a dark colour are
 * given, so the shown colour follows the system night mode. The light and dark configuration
 * contexts are created lazily on first use. Older devices get one colour from the base context.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.RemoteViews;

import kotlin.Lazy;
import kotlin.LazyKt;

final class Palette {
	public final Context context;
	public final Lazy<Context> lightContext;
	public final Lazy<Context> darkContext;
	public Palette(Context context) {
		this.context = context;
		this.lightContext = LazyKt.lazy(() -> createThemedContext(false));
		this.darkContext = LazyKt.lazy(() -> createThemedContext(true));
	}
	public final void applyTextColor(RemoteViews views, int viewId, int colorRes) {
		if (Build.VERSION.SDK_INT >= 31) {
			views.setColorInt(viewId, "setTextColor", lightContext.getValue().getColor(colorRes), darkContext.getValue().getColor(colorRes));
		} else {
			views.setTextColor(viewId, context.getColor(colorRes));
		}
	}
	public final Context createThemedContext(boolean dark) {
		final var configuration = new Configuration(context.getResources().getConfiguration());
		// Clears the night bits, sets them to YES or NO, and keeps the other uiMode bits.
		configuration.uiMode = ((configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO));
		return context.createConfigurationContext(configuration);
	}
}
