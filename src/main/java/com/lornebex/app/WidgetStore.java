/*
 * Validates, stores and reloads the JSON snapshot that widgets draw from, and hands out a one-shot
 * pending activation. publish checks the schema version, proves the input parses with
 * parseSnapshot, caps its UTF-8 size at 1 MiB, writes it to widgets-v1.json in the no-backup files
 * directory, then calls WidgetUpdater.refreshAll. read loads and parses the same file, turning
 * absence, oversize or any parse failure into null. File access and the pendingActivation field
 * are both guarded by the single LOCK object.
 */
package com.lornebex.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

public final class WidgetStore {
    /**
     * Read and cleared together under LOCK by takePendingActivation.
     */
    public static JSONObject pendingActivation;
    /**
     * Monitor shared by publish, read and takePendingActivation, so within this process a read of
     * the store file never overlaps a write.
     */
    public static final Object LOCK = new Object();

    /** Reads every element of the array as an int. */
    public static ArrayList readIntList(JSONArray source) throws JSONException {
        // Indexes 0 until length, so an empty array gives an empty list; a non-numeric element
        // makes getInt throw JSONException.
        IntRange range = RangesKt.until(0, source.length());
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            result.add(Integer.valueOf(source.getInt(it.nextInt())));
        }
        return result;
    }

    /** Parses a published snapshot; returns null when any part is missing or malformed. */
    public static WidgetSnapshot parseSnapshot(JSONObject input) {
        try {
            JSONObject labelsJson = input.getJSONObject("labels");
            JSONArray source = input.getJSONArray("items");
            JSONArray days = input.getJSONArray("days");
            JSONArray months = input.getJSONArray("months");
            // Any state other than exactly "ready" still parses, with ready set to false.
            boolean ready = Intrinsics.areEqual(input.getString("state"), "ready");
            String workspaceHash = input.getString("workspaceHash");
            // ZoneId.of throws on an unknown zone id and LocalDate.parse on a non-ISO date; the
            // catch below turns either into null.
            ZoneId zone = ZoneId.of(input.getString("timeZone"));
            int weekStartsOn = input.getInt("weekStartsOn");
            boolean showTitles = input.getBoolean("showTitles");
            boolean complete = input.getBoolean("complete");
            LocalDate coverageStart = LocalDate.parse(input.getString("coverageStart"));
            LocalDate coverageEnd = LocalDate.parse(input.getString("coverageEnd"));
            LocalDate horizonEnd = LocalDate.parse(input.getString("horizonEnd"));
            boolean upcomingComplete = input.getBoolean("upcomingComplete");
            String todayLabel = labelsJson.getString("today");
            String tomorrowLabel = labelsJson.getString("tomorrow");
            String allDayLabel = labelsJson.getString("allDay");
            String emptyLabel = labelsJson.getString("empty");
            String emptyTodayLabel = labelsJson.getString("emptyToday");
            String signedOutLabel = labelsJson.getString("signedOut");
            String refreshLabel = labelsJson.getString("refresh");
            String createLabel = labelsJson.getString("create");
            String separator = labelsJson.getString("separator");
            JSONArray weekdaysArray = labelsJson.getJSONArray("weekdays");
            IntRange weekdayRange = RangesKt.until(0, weekdaysArray.length());
            ArrayList weekdays = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(weekdayRange, 10));
            IntIterator weekdayIt = weekdayRange.iterator();
            while (weekdayIt.hasNext()) {
                weekdays.add(weekdaysArray.getString(weekdayIt.nextInt()));
            }
            // Exactly seven weekday names are required; whether throwInvalidInput throws into the
            // catch or returns, the result is null.
            if (weekdays.size() != 7) {
                NativeSecurityKt.throwInvalidInput();
                return null;
            }
            WidgetLabels widgetLabels = new WidgetLabels(todayLabel, tomorrowLabel, allDayLabel, emptyLabel, emptyTodayLabel, signedOutLabel, refreshLabel, createLabel, separator, weekdays);
            IntRange monthRange = RangesKt.until(0, months.length());
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(monthRange, 10));
            // Sized through mapCapacity with a floor of 16; put keeps the last label when a month
            // key repeats.
            LinkedHashMap monthLabels = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            IntIterator monthIt = monthRange.iterator();
            while (monthIt.hasNext()) {
                JSONObject month = months.getJSONObject(monthIt.nextInt());
                monthLabels.put(month.getString("month"), month.getString("label"));
            }
            IntRange itemRange = RangesKt.until(0, source.length());
            ArrayList items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(itemRange, 10));
            IntIterator itemIt = itemRange.iterator();
            while (itemIt.hasNext()) {
                JSONObject item = source.getJSONObject(itemIt.nextInt());
                String key = item.getString("key");
                // isNull is true for a missing key as well as a JSON null, so recordId, start and
                // end may each be absent and become null.
                String recordId = item.isNull("recordId") ? null : item.getString("recordId");
                String title = item.getString("title");
                String tone = item.getString("tone");
                LocalDate date = LocalDate.parse(item.getString("date"));
                LocalDate lastDate = LocalDate.parse(item.getString("lastDate"));
                Long start = item.isNull("start") ? null : Long.valueOf(item.getLong("start"));
                Long end = item.isNull("end") ? null : Long.valueOf(item.getLong("end"));
                boolean allDay = item.getBoolean("allDay");
                String time = item.getString("time");
                String range = item.getString("range");
                String dateLabel = item.getString("dateLabel");
                WidgetItem widgetItem = new WidgetItem(key, recordId, title, tone, date, lastDate, start, end, allDay, time, range, dateLabel);
                items.add(widgetItem);
            }
            IntRange dayRange = RangesKt.until(0, days.length());
            ArrayList dayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dayRange, 10));
            IntIterator dayIt = dayRange.iterator();
            while (dayIt.hasNext()) {
                JSONObject day = days.getJSONObject(dayIt.nextInt());
                LocalDate date = LocalDate.parse(day.getString("date"));
                String label = day.getString("label");
                String weekday = day.getString("weekday");
                String month = day.getString("month");
                String caption = day.getString("caption");
                String captionTone = day.getString("captionTone");
                String detail = day.getString("detail");
                int count = day.getInt("count");
                String countLabel = day.getString("countLabel");
                String a11y = day.getString("a11y");
                // Day item lists are kept as raw indexes and are not checked against items here,
                // which is why itemsFor skips out-of-range ones.
                ArrayList dayItems = readIntList(day.getJSONArray("items"));
                WidgetDay widgetDay = new WidgetDay(date, label, weekday, month, caption, captionTone, detail, count, countLabel, a11y, dayItems);
                dayList.add(widgetDay);
            }
            // Upcoming entries are likewise item indexes.
            ArrayList upcomingIndexes = readIntList(input.getJSONArray("upcoming"));
            return new WidgetSnapshot(ready, workspaceHash, zone, weekStartsOn, showTitles, complete, coverageStart, coverageEnd, horizonEnd, upcomingComplete, widgetLabels, monthLabels, items, dayList, upcomingIndexes);
        } catch (Exception exception) {
            return null;
        }
    }

    public static JSONObject publish(Context context, JSONObject input) throws JSONException, IOException {
        // optInt returns 0 for a missing key, so an absent schemaVersion goes to throwInvalidInput
        // the same as a wrong one.
        if (input.optInt("schemaVersion") != 1) {
            NativeSecurityKt.throwInvalidInput();
        }
        // The parse result is discarded; parsing here checks that read will later be able to
        // rebuild the snapshot.
        if (parseSnapshot(input) == null) {
            NativeSecurityKt.throwInvalidInput();
        }
        // The stored bytes are the whole input as given, including schemaVersion and any extra
        // keys, not a re-serialized snapshot.
        String snapshotString = input.toString();
        byte[] encodedBytes = snapshotString.getBytes(Charsets.UTF_8);
        // 1048576 bytes is 1 MiB, the same limit read applies to the file length.
        if (encodedBytes.length > 1048576) {
            NativeSecurityKt.throwInvalidInput();
        }
        synchronized (LOCK) {
            File storeFile = new File(context.getNoBackupFilesDir(), "widgets-v1.json");
            AtomicFile atomicFile = new AtomicFile(storeFile);
            NativeSecurityKt.writeAtomically(atomicFile, encodedBytes);
        }
        // Called after the lock is released; refreshAll re-reads the file through read, which
        // takes LOCK again.
        WidgetUpdater.refreshAll(context);
        return new JSONObject().put("status", "published");
    }

    public static WidgetSnapshot read(Context context) {
        synchronized (LOCK) {
            try {
                File storeFile = new File(context.getNoBackupFilesDir(), "widgets-v1.json");
                AtomicFile atomicFile = new AtomicFile(storeFile);
                // A missing file means nothing has been published yet; a file over 1 MiB is not
                // read at all.
                if (!atomicFile.getBaseFile().exists() || atomicFile.getBaseFile().length() > 1048576) {
                    return null;
                }
                byte[] bytes = atomicFile.readFully();
                JSONObject input = new JSONObject(new String(bytes, Charsets.UTF_8));
                return parseSnapshot(input);
            } catch (Exception exception) {
                return null;
            }
        }
    }

    /** Returns the pending activation, if any, and clears it. */
    public static JSONObject takePendingActivation() throws JSONException {
        Object activation;
        synchronized (LOCK) {
            activation = pendingActivation;
            pendingActivation = null;
        }
        // JSONObject.NULL keeps the activation key present when nothing was pending, since put
        // with a plain null would remove the key.
        return new JSONObject().put("activation", activation == null ? JSONObject.NULL : activation);
    }
}
