/*
 * Computes the layout size and font scale used to draw one home-screen widget. Companion.forWidget
 * reads the width and height from the widget's option bundle, substitutes a per-class default for
 * any missing or non-positive value, clamps the system font scale, and returns an immutable value
 * whose equals and hashCode cover all three fields.
 */
package com.lornebex.app;

import android.content.Context;
import android.os.Bundle;

import kotlin.Pair;

public final class WidgetSize {
    public final int width;
    public final int height;
    public final float fontScale;

    public WidgetSize(int width, int height, float fontScale) {
        this.width = width;
        this.height = height;
        this.fontScale = fontScale;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WidgetSize)) {
            return false;
        }
        WidgetSize widgetSize = (WidgetSize) object;
        if (this.width != widgetSize.width) {
            return false;
        }
        if (this.height != widgetSize.height) {
            return false;
        }
        // Float.compare treats NaN as equal to itself, which keeps equals consistent with
        // Float.hashCode.
        return Float.compare(this.fontScale, widgetSize.fontScale) == 0;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over width, height and fontScale, the same fields equals
        // compares.
        int hashCode = Integer.hashCode(this.width);
        int i = (hashCode * 31) + Integer.hashCode(this.height);
        return (i * 31) + Float.hashCode(this.fontScale);
    }

    @Override
    public String toString() {
        return "WidgetSize(width=" + this.width + ", height=" + this.height + ", fontScale=" + this.fontScale + ")";
    }

    public static final class Companion {
        /**
         * Reads the widget size from its options, falling back to per-widget defaults,
         * and clamps the system font scale to 0.8..2.0.
         */
        public static WidgetSize forWidget(Context context, Bundle options, Class<?> componentClass) {
            int width;
            int height;
            // Defaults keyed on the widget class: TodayWidget 150x150, UpcomingWidget 320x170,
            // anything else 320x340.
            Pair fallback = componentClass.equals(TodayWidget.class) ? new Pair(150, 150) : componentClass.equals(UpcomingWidget.class) ? new Pair(320, 170) : new Pair(320, 340);
            // Bundle.getInt yields 0 for a missing key, and a null bundle also gives 0, so both
            // cases reach the fallback below.
            if (options != null) {
                width = options.getInt("appWidgetMinWidth");
            } else {
                width = 0;
            }
            if (options != null) {
                height = options.getInt("appWidgetMaxHeight");
            } else {
                height = 0;
            }
            int safeWidth = width > 0 ? width : ((Number) fallback.getFirst()).intValue();
            int safeHeight = height > 0 ? height : ((Number) fallback.getSecond()).intValue();
            float fontScale = context.getResources().getConfiguration().fontScale;
            // For example a scale of 2.3 becomes 2.0, 0.7 becomes 0.8, and 1.15 passes through
            // unchanged.
            float clampedFontScale = fontScale < 0.8f ? 0.8f : fontScale > 2.0f ? 2.0f : fontScale;
            return new WidgetSize(safeWidth, safeHeight, clampedFontScale);
        }
    }
}
