/*
 * Holds one day's widget data as eleven final fields with value-based equality. equals and
 * hashCode read the same fields, items included, so two days are equal only when their item lists
 * match element by element and in order, through WidgetItem.equals.
 */
package com.lornebex.app;

import java.time.LocalDate;
import java.util.ArrayList;

import unnamed.HashUtils;

public final class WidgetDay {
    public final LocalDate date;
    public final String label;
    public final String weekday;
    public final String month;
    public final String caption;
    public final String captionTone;
    public final String detail;
    public final int count;
    public final String countLabel;
    public final String accessibilityLabel;
    public final ArrayList<WidgetItem> items;

    /**
     * The items list is stored as given, not copied, so later changes to it by the caller change
     * this day's equality and hash.
     */
    public WidgetDay(LocalDate date, String label, String weekday, String month, String caption,
                     String captionTone, String detail, int count, String countLabel,
                     String accessibilityLabel, ArrayList<WidgetItem> items) {
        this.date = date;
        this.label = label;
        this.weekday = weekday;
        this.month = month;
        this.caption = caption;
        this.captionTone = captionTone;
        this.detail = detail;
        this.count = count;
        this.countLabel = countLabel;
        this.accessibilityLabel = accessibilityLabel;
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        // equals calls equals on each field directly, so every field except count is expected to
        // be non-null.
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetDay day)) {
            return false;
        }
        return date.equals(day.date) && label.equals(day.label) && weekday.equals(day.weekday)
                && month.equals(day.month) && caption.equals(day.caption) && captionTone.equals(day.captionTone)
                && detail.equals(day.detail) && count == day.count && countLabel.equals(day.countLabel)
                && accessibilityLabel.equals(day.accessibilityLabel) && items.equals(day.items);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order; count goes in as its Integer hash plus the
        // running result, times 31, and the items hash is added last without a multiply.
        int result = date.hashCode() * 31;
        result = HashUtils.combine(label, result, 31);
        result = HashUtils.combine(weekday, result, 31);
        result = HashUtils.combine(month, result, 31);
        result = HashUtils.combine(caption, result, 31);
        result = HashUtils.combine(captionTone, result, 31);
        result = HashUtils.combine(detail, result, 31);
        result = (Integer.hashCode(count) + result) * 31;
        result = HashUtils.combine(countLabel, result, 31);
        result = HashUtils.combine(accessibilityLabel, result, 31);
        return items.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The accessibility label prints under the shorter name a11y.
        return "WidgetDay(date=" + date + ", label=" + label + ", weekday=" + weekday + ", month=" + month
                + ", caption=" + caption + ", captionTone=" + captionTone + ", detail=" + detail + ", count=" + count
                + ", countLabel=" + countLabel + ", a11y=" + accessibilityLabel + ", items=" + items + ")";
    }
}
