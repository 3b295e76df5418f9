/*
 * Redraws the app's home-screen widgets from the stored snapshot and keeps a single refresh alarm
 * armed for the next moment the content can change. refreshAll reads the snapshot once and renders
 * every placed widget of each class in WIDGET_CLASSES. It then cancels the alarm and, if any
 * widget exists, re-sets an inexact one for the earliest future item end or the next local
 * midnight. updateWidget finds which class owns one id and renders just that widget without
 * touching the alarm. renderWidget picks the view by widget class and swallows any rendering
 * exception.
 */
package com.lornebex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class WidgetUpdater {
    /**
     * Order matters to updateWidget, which assigns an id to the first class that lists it.
     */
    public static final List WIDGET_CLASSES = CollectionsKt.listOf(new Class[]{TodayWidget.class, UpcomingWidget.class, MonthWidget.class});

    /** Redraws every placed widget and schedules the next refresh alarm. */
    public static void refreshAll(Context context) {
        WidgetSnapshot widgetSnapshot;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Without an AppWidgetManager nothing is drawn and the existing alarm is left as it was.
        if (manager != null) {
            // May be null when nothing is published or the file is unreadable; renderWidget
            // receives that null as is.
            WidgetSnapshot snapshot = WidgetStore.read(context);
            Instant now = Instant.now();
            boolean visible = false;
            for (Class widgetClass : (List<Class>) WIDGET_CLASSES) {
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, widgetClass));
                for (int id : ids) {
                    renderWidget(context, manager, id, widgetClass, snapshot, now);
                    visible = true;
                }
            }
            if (!visible) {
                widgetSnapshot = null;
            } else {
                widgetSnapshot = snapshot;
            }
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager == null) {
                return;
            }
            Intent publish = new Intent(context, WidgetRefreshReceiver.class).setAction("com.lornebex.app.WIDGET_REFRESH");
            // Same request code, target and action on every call, so the cancel below matches and
            // removes the alarm armed last time.
            PendingIntent refresh = PendingIntent.getBroadcast(context, 0, publish, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(refresh);
            // Cancelling first means that removing the last widget also leaves no alarm behind.
            if (!visible) {
                return;
            }
            long nextBoundary;
            // A null snapshot here means read failed, not that no widgets exist, since the
            // no-widget case has already returned.
            if (widgetSnapshot != null) {
                long nowMillis = now.toEpochMilli();
                // Midnight is taken in the snapshot's zone, not the device's.
                long nextMidnight = WidgetModel.instantToLocalDate(widgetSnapshot, now).plusDays(1L).atStartOfDay(widgetSnapshot.zone).toInstant().toEpochMilli();
                LocalDate today = WidgetModel.instantToLocalDate(widgetSnapshot, now);
                ArrayList upcomingIndexes = widgetSnapshot.upcoming;
                ArrayList upcomingItems = new ArrayList<>();
                int size = upcomingIndexes.size();
                int i = 0;
                while (i < size) {
                    Object indexElement = upcomingIndexes.get(i);
                    i++;
                    int index = ((Number) indexElement).intValue();
                    WidgetItem item = (WidgetItem) CollectionsKt.getOrNull(widgetSnapshot.items, index);
                    if (item != null) {
                        upcomingItems.add(item);
                    }
                }
                WidgetDay day = widgetSnapshot.dayFor(today);
                // Candidates are the upcoming items plus today's items; a today outside coverage
                // contributes nothing.
                List candidates = CollectionsKt.plus(upcomingItems, day != null ? widgetSnapshot.itemsFor(day) : EmptyList.INSTANCE);
                ArrayList boundaries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(candidates, 10));
                for (Object candidate : candidates) {
                    boundaries.add(Long.valueOf(WidgetModel.getEndMillis(widgetSnapshot, (WidgetItem) candidate)));
                }
                ArrayList futureBoundaries = new ArrayList<>();
                for (Object boundary : boundaries) {
                    // Past item ends are discarded: at 10:00, with ends at 09:00 and 11:30, only
                    // 11:30 survives and, being before midnight, becomes nextBoundary.
                    if (((Number) boundary).longValue() > nowMillis) {
                        futureBoundaries.add(boundary);
                    }
                }
                // The earliest upcoming boundary, or the next local midnight.
                ArrayList allBoundaries = new ArrayList<>(futureBoundaries.size() + 1);
                allBoundaries.addAll(futureBoundaries);
                allBoundaries.add(Long.valueOf(nextMidnight));
                Iterator iterator = allBoundaries.iterator();
                // Cannot trigger, because nextMidnight is always appended above.
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                Comparable earliest = (Comparable) iterator.next();
                while (iterator.hasNext()) {
                    Comparable next = (Comparable) iterator.next();
                    if (earliest.compareTo(next) > 0) {
                        earliest = next;
                    }
                }
                nextBoundary = ((Number) earliest).longValue();
            } else {
                // Without a readable snapshot the alarm falls back to the next midnight in the
                // device's default zone.
                nextBoundary = LocalDate.now().plusDays(1L).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            // The wall-clock RTC type does not wake the device. The window opens
            // 1 s after the boundary, so the boundary has passed when the redraw runs, and it
            // lasts 10 minutes.
            alarmManager.setWindow(AlarmManager.RTC, nextBoundary + 1000, 600000L, refresh);
        }
    }

    /** Redraws a single widget, if it belongs to one of the known widget classes. */
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        Iterator classIterator = WIDGET_CLASSES.iterator();
        Class widgetClass = null;
        while (classIterator.hasNext()) {
            Class candidate = (Class) classIterator.next();
            // Linear search of each class's ids; i ends at -1 when the id is absent.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, candidate));
            int i = 0;
            while (true) {
                if (i >= ids.length) {
                    i = -1;
                    break;
                }
                if (appWidgetId == ids[i]) {
                    break;
                }
                i++;
            }
            if (i >= 0) {
                widgetClass = candidate;
                break;
            }
        }
        // An id unknown to all three classes is ignored.
        if (widgetClass == null) {
            return;
        }
        WidgetSnapshot snapshot = WidgetStore.read(context);
        Instant now = Instant.now();
        renderWidget(context, manager, appWidgetId, widgetClass, snapshot, now);
    }

    public static void renderWidget(Context context, AppWidgetManager manager, int appWidgetId, Class widgetClass, WidgetSnapshot snapshot, Instant now) {
        try {
            // Options may lack sizes, in which case forWidget falls back to the class defaults.
            WidgetSize size = WidgetSize.Companion.forWidget(context, manager.getAppWidgetOptions(appWidgetId), widgetClass);
            WidgetRenderer renderer = new WidgetRenderer(context, snapshot, now, size);
            // TodayWidget and UpcomingWidget get their own views; any other class gets the month
            // view.
            RemoteViews views = widgetClass.equals(TodayWidget.class) ? renderer.createTodayView() : widgetClass.equals(UpcomingWidget.class) ? renderer.createAgendaView() : renderer.createMonthView();
            manager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
        }
    }
}
