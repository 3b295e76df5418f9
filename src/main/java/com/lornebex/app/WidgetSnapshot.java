/*
 * Holds one parsed widget snapshot: calendar coverage, labels, and the items shared by every view.
 * Items are stored once in items, while days and upcoming refer to them by integer index. dayFor
 * maps a date to its WidgetDay by its offset from coverageStart, and itemsFor turns that day's
 * index list back into WidgetItem objects. WidgetStore.parseSnapshot builds the value, and equals
 * and hashCode compare all fifteen fields, including list and map contents.
 */
package com.lornebex.app;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;

import unnamed.HashUtils;

public final class WidgetSnapshot {
    /**
     * True only when the published state string was exactly "ready".
     */
    public final boolean ready;
    public final String workspaceHash;
    public final ZoneId zone;
    public final int weekStartsOn;
    public final boolean showTitles;
    public final boolean complete;
    public final LocalDate coverageStart;
    public final LocalDate coverageEnd;
    public final LocalDate horizonEnd;
    public final boolean upcomingComplete;
    public final WidgetLabels labels;
    /**
     * Month key to display label, in the order the months were published.
     */
    public final LinkedHashMap months;
    public final ArrayList items;
    /**
     * One WidgetDay per date; dayFor reads index i as the date i days after coverageStart.
     */
    public final ArrayList days;
    /**
     * Integer indexes into items, not the items themselves.
     */
    public final ArrayList upcoming;

    public WidgetSnapshot(boolean ready, String workspaceHash, ZoneId zone, int weekStartsOn, boolean showTitles, boolean complete, LocalDate coverageStart, LocalDate coverageEnd, LocalDate horizonEnd, boolean upcomingComplete, WidgetLabels labels, LinkedHashMap months, ArrayList items, ArrayList days, ArrayList upcoming) {
        this.ready = ready;
        this.workspaceHash = workspaceHash;
        this.zone = zone;
        this.weekStartsOn = weekStartsOn;
        this.showTitles = showTitles;
        this.complete = complete;
        this.coverageStart = coverageStart;
        this.coverageEnd = coverageEnd;
        this.horizonEnd = horizonEnd;
        this.upcomingComplete = upcomingComplete;
        this.labels = labels;
        this.months = months;
        this.items = items;
        this.days = days;
        this.upcoming = upcoming;
    }

    /** Returns the day entry for the date, or null when the date lies outside the covered range. */
    public final WidgetDay dayFor(LocalDate date) {
        // coverageStart is inclusive and coverageEnd exclusive: a date equal to coverageEnd
        // already returns null.
        if (date.compareTo(this.coverageStart) < 0 || date.compareTo(this.coverageEnd) >= 0) {
            return null;
        }
        // The day offset doubles as the list index; a date three days after coverageStart gives
        // index 3. getOrNull returns null rather than throwing when days holds fewer entries than
        // the covered range.
        int index = (int) ChronoUnit.DAYS.between(this.coverageStart, date);
        return (WidgetDay) CollectionsKt.getOrNull(this.days, index);
    }

    /** Resolves the day's item indexes against the item list, skipping indexes that are out of range. */
    public final ArrayList itemsFor(WidgetDay day) {
        ArrayList indexes = day.items;
        ArrayList result = new ArrayList<>();
        int size = indexes.size();
        int i = 0;
        // Walks the index list in order, so item order and any repeated index carry through to the
        // result; an empty index list yields an empty list.
        while (i < size) {
            Object indexElement = indexes.get(i);
            i++;
            int index = ((Number) indexElement).intValue();
            // A negative or too-large index gives null from getOrNull and is dropped instead of
            // throwing.
            WidgetItem widgetItem = (WidgetItem) CollectionsKt.getOrNull(this.items, index);
            if (widgetItem != null) {
                result.add(widgetItem);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WidgetSnapshot)) {
            return false;
        }
        WidgetSnapshot widgetSnapshot = (WidgetSnapshot) object;
        if (this.ready != widgetSnapshot.ready) {
            return false;
        }
        if (!this.workspaceHash.equals(widgetSnapshot.workspaceHash)) {
            return false;
        }
        if (!this.zone.equals(widgetSnapshot.zone)) {
            return false;
        }
        if (this.weekStartsOn != widgetSnapshot.weekStartsOn) {
            return false;
        }
        if (this.showTitles != widgetSnapshot.showTitles) {
            return false;
        }
        if (this.complete != widgetSnapshot.complete) {
            return false;
        }
        if (!this.coverageStart.equals(widgetSnapshot.coverageStart)) {
            return false;
        }
        if (!this.coverageEnd.equals(widgetSnapshot.coverageEnd)) {
            return false;
        }
        if (!this.horizonEnd.equals(widgetSnapshot.horizonEnd)) {
            return false;
        }
        if (this.upcomingComplete != widgetSnapshot.upcomingComplete) {
            return false;
        }
        if (!this.labels.equals(widgetSnapshot.labels)) {
            return false;
        }
        // Map equality ignores insertion order, while the three lists must match element by
        // element in order.
        if (!this.months.equals(widgetSnapshot.months)) {
            return false;
        }
        if (!this.items.equals(widgetSnapshot.items)) {
            return false;
        }
        if (!this.days.equals(widgetSnapshot.days)) {
            return false;
        }
        return this.upcoming.equals(widgetSnapshot.upcoming);
    }

    @Override
    public int hashCode() {
        // Each field is added and the running total multiplied by 31, in the same order as equals.
        int result = Boolean.hashCode(this.ready) * 31;
        result = HashUtils.addHash(this.workspaceHash, result, 31);
        result = (this.zone.hashCode() + result) * 31;
        result = (Integer.hashCode(this.weekStartsOn) + result) * 31;
        result = (Boolean.hashCode(this.showTitles) + result) * 31;
        result = (Boolean.hashCode(this.complete) + result) * 31;
        result = (this.coverageStart.hashCode() + result) * 31;
        result = (this.coverageEnd.hashCode() + result) * 31;
        result = (this.horizonEnd.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.upcomingComplete) + result) * 31;
        result = (this.labels.hashCode() + result) * 31;
        result = (this.months.hashCode() + result) * 31;
        result = (this.items.hashCode() + result) * 31;
        result = (this.days.hashCode() + result) * 31;
        return this.upcoming.hashCode() + result;
    }

    @Override
    public String toString() {
        return "WidgetSnapshot(ready=" + this.ready + ", workspaceHash=" + this.workspaceHash + ", zone=" + this.zone + ", weekStartsOn=" + this.weekStartsOn + ", showTitles=" + this.showTitles + ", complete=" + this.complete + ", coverageStart=" + this.coverageStart + ", coverageEnd=" + this.coverageEnd + ", horizonEnd=" + this.horizonEnd + ", upcomingComplete=" + this.upcomingComplete + ", labels=" + this.labels + ", months=" + this.months + ", items=" + this.items + ", days=" + this.days + ", upcoming=" + this.upcoming + ")";
    }
}
