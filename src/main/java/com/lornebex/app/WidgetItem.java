/*
 * Holds one widget entry as twelve final fields with value-based equals, hashCode and toString.
 * recordId, start and end may be null: equals compares them with Intrinsics.areEqual and hashCode
 * maps null to 0, while every other reference field is dereferenced directly and so must be
 * non-null.
 */
package com.lornebex.app;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

import unnamed.HashUtils;

public final class WidgetItem {
    public final String key;
    public final String recordId;
    public final String title;
    public final String tone;
    public final LocalDate date;
    public final LocalDate lastDate;
    /**
     * Boxed, so start and end can be null, a case both equals and hashCode handle.
     */
    public final Long start;
    public final Long end;
    public final boolean allDay;
    public final String time;
    public final String range;
    public final String dateLabel;

    public WidgetItem(String key, String recordId, String title, String tone,
                      LocalDate date, LocalDate lastDate, Long start, Long end, boolean allDay,
                      String time, String range, String dateLabel) {
        this.key = key;
        this.recordId = recordId;
        this.title = title;
        this.tone = tone;
        this.date = date;
        this.lastDate = lastDate;
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.time = time;
        this.range = range;
        this.dateLabel = dateLabel;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetItem item)) {
            return false;
        }
        // Dates are compared with equals, so two LocalDate values for the same calendar day match
        // even when they are different instances.
        return key.equals(item.key) && Intrinsics.areEqual(recordId, item.recordId) && title.equals(item.title)
                && tone.equals(item.tone) && date.equals(item.date) && lastDate.equals(item.lastDate)
                && Intrinsics.areEqual(start, item.start) && Intrinsics.areEqual(end, item.end)
                && allDay == item.allDay && time.equals(item.time) && range.equals(item.range)
                && dateLabel.equals(item.dateLabel);
    }

    @Override
    public final int hashCode() {
        // Each field is added and then multiplied by 31 in declaration order; allDay contributes
        // Boolean.hashCode, 1231 for true and 1237 for false, and dateLabel is added last without
        // a multiply.
        int result = key.hashCode() * 31;
        result = (result + (recordId == null ? 0 : recordId.hashCode())) * 31;
        result = HashUtils.combine(title, result, 31);
        result = HashUtils.combine(tone, result, 31);
        result = (date.hashCode() + result) * 31;
        result = (lastDate.hashCode() + result) * 31;
        result = (result + (start == null ? 0 : start.hashCode())) * 31;
        result = (result + (end == null ? 0 : end.hashCode())) * 31;
        result = (Boolean.hashCode(allDay) + result) * 31;
        result = HashUtils.combine(time, result, 31);
        result = HashUtils.combine(range, result, 31);
        return dateLabel.hashCode() + result;
    }

    @Override
    public final String toString() {
        // A missing recordId, start or end prints as null.
        return "WidgetItem(key=" + key + ", recordId=" + recordId + ", title=" + title + ", tone=" + tone
                + ", date=" + date + ", lastDate=" + lastDate + ", start=" + start + ", end=" + end
                + ", allDay=" + allDay + ", time=" + time + ", range=" + range + ", dateLabel=" + dateLabel + ")";
    }
}
