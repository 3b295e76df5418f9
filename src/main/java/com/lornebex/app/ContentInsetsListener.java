/*
 * Used as the content view's window insets listener. It turns the bars' insets into view padding
 * and returns consumed insets, so the views below it are not padded a second time.
 */
package com.lornebex.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the content view by the system bars and the display cutout, so that content drawn edge to
 * edge stays clear of them, and consumes those insets.
 */
public final class ContentInsetsListener implements View.OnApplyWindowInsetsListener {
	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		// From API 30 the typed insets include the display cutout as well as the bars.
		if (Build.VERSION.SDK_INT >= 30) {
			final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsets.CONSUMED;
		}
		// Below API 30 the per-side system window getters are used, and only those insets are
		// consumed.
		view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		return insets.consumeSystemWindowInsets();
	}
}
