/*
 * Bundles nine strings and a list of weekday names into one value, with equality over all ten
 * fields. equals compares the weekdays list in order through ArrayList.equals, and hashCode reads
 * the same fields as equals.
 */
package com.lornebex.app;

import java.util.ArrayList;

import unnamed.HashUtils;

public final class WidgetLabels {
    public final String today;
    public final String tomorrow;
    public final String allDayLabel;
    public final String empty;
    public final String emptyToday;
    public final String signedOut;
    public final String refresh;
    public final String create;
    public final String separator;
    public final ArrayList<String> weekdays;

    /**
     * The weekdays list is kept as passed rather than copied, so later changes to it by the caller
     * alter equality and hash.
     */
    public WidgetLabels(String today, String tomorrow, String allDayLabel, String empty,
                        String emptyToday, String signedOut, String refresh, String create,
                        String separator, ArrayList<String> weekdays) {
        this.today = today;
        this.tomorrow = tomorrow;
        this.allDayLabel = allDayLabel;
        this.empty = empty;
        this.emptyToday = emptyToday;
        this.signedOut = signedOut;
        this.refresh = refresh;
        this.create = create;
        this.separator = separator;
        this.weekdays = weekdays;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetLabels labels)) {
            return false;
        }
        // Every field is dereferenced with equals, so all ten are expected to be non-null, and a
        // different weekday order makes two values unequal.
        return today.equals(labels.today) && tomorrow.equals(labels.tomorrow)
                && allDayLabel.equals(labels.allDayLabel) && empty.equals(labels.empty)
                && emptyToday.equals(labels.emptyToday) && signedOut.equals(labels.signedOut)
                && refresh.equals(labels.refresh) && create.equals(labels.create)
                && separator.equals(labels.separator) && weekdays.equals(labels.weekdays);
    }

    @Override
    public final int hashCode() {
        // Starts from the hash of today times 31, folds the eight middle strings through
        // HashUtils.combine, then adds the weekdays list hash last with no multiply.
        int result = today.hashCode() * 31;
        result = HashUtils.combine(tomorrow, result, 31);
        result = HashUtils.combine(allDayLabel, result, 31);
        result = HashUtils.combine(empty, result, 31);
        result = HashUtils.combine(emptyToday, result, 31);
        result = HashUtils.combine(signedOut, result, 31);
        result = HashUtils.combine(refresh, result, 31);
        result = HashUtils.combine(create, result, 31);
        result = HashUtils.combine(separator, result, 31);
        return weekdays.hashCode() + result;
    }

    @Override
    public final String toString() {
        // allDayLabel prints under the shorter name allDay.
        return "WidgetLabels(today=" + today + ", tomorrow=" + tomorrow + ", allDay=" + allDayLabel + ", empty="
                + empty + ", emptyToday=" + emptyToday + ", signedOut=" + signedOut + ", refresh=" + refresh
                + ", create=" + create + ", separator=" + separator + ", weekdays=" + weekdays + ")";
    }
}
