/*
 * Builds three home-screen widget layouts as RemoteViews from a WidgetSnapshot, the current
 * instant and the widget's size: a single-day card, a month grid and a list of upcoming items. The
 * constructor fixes today once, and the view methods only read that shared state. Each view method
 * first handles a null snapshot with the fixed empty message, then lets statusText replace content
 * with a sign-in or refresh message. Every tap target gets its PendingIntent from
 * createPendingIntent, which packs an action, date and item into a deep link for MainActivity.
 * Size and font-scale arithmetic decides how many chips, rows or list entries fit.
 */
package com.lornebex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/** Rend le snapshot en {@link RemoteViews} : vue du mois, vue du jour et agenda, selon la taille du widget. */
public final class WidgetRenderer {

    public final Context context;
    public final WidgetSnapshot snapshot;
    /**
     * Compared as epoch milliseconds with each item's end, so items that have already ended are
     * left out of the today card and the agenda.
     */
    public final Instant now;
    /**
     * Its height and width, multiplied by fontScale at several thresholds, drive every fits-or-not
     * decision below.
     */
    public final WidgetSize size;
    public final Palette palette;
    /**
     * Computed once in the constructor and used as the reference day by every view method.
     */
    public final LocalDate today;
    /** IDs des puces d'une cellule du mois. */
    public final List<Integer> chipIds = CollectionsKt.listOf(new Integer[]{R.id.cellChip0, R.id.cellChip1, R.id.cellChip2});
    /** IDs des points d'une cellule du mois, affichés quand les puces n'ont pas la place. */
    public final List<Integer> dotIds = CollectionsKt.listOf(new Integer[]{R.id.cellDot0, R.id.cellDot1, R.id.cellDot2});

    public WidgetRenderer(Context context, WidgetSnapshot snapshot, Instant now, WidgetSize size) {
        this.context = context;
        this.snapshot = snapshot;
        this.now = now;
        this.size = size;
        this.palette = new Palette(context);
        // With a snapshot, the day comes from WidgetModel.instantToLocalDate applied to now;
        // without one, it falls back to the device clock.
        this.today = snapshot != null ? WidgetModel.instantToLocalDate(snapshot, now) : LocalDate.now();
    }

    /** Lien profond calendrier-widget://open/action vers {@link MainActivity}, avec date et élément facultatifs. */
    public final PendingIntent createPendingIntent(String action, LocalDate date, WidgetItem item) {
        // The w parameter is always appended, so the activity finds it on every link, even when
        // there is no snapshot.
        String workspaceHash = this.snapshot != null ? this.snapshot.workspaceHash : "";
        Uri.Builder builder = new Uri.Builder().scheme("calendrier-widget").authority("open")
                .appendPath(action).appendQueryParameter("w", workspaceHash);
        if (date != null) builder = builder.appendQueryParameter("d", date.toString());
        // r is added only for items that carry a record id, while k is added for any item passed
        // in, so a record link carries both.
        if (item != null && item.recordId != null) builder = builder.appendQueryParameter("r", item.recordId);
        if (item != null) builder = builder.appendQueryParameter("k", item.key);
        Uri uri = builder.build();
        // NEW_TASK is needed because the activity is started from a widget rather than from an
        // activity, and SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one.
        Intent intent = new Intent(this.context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the hash of the full URI, so taps with different actions, dates or
        // items get separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the one that
        // matches an identical link.
        return PendingIntent.getActivity(this.context, uri.toString().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final RemoteViews createTodayView() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_today);
        views.setViewVisibility(R.id.todayHeader, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widgetRoot, this.createPendingIntent("today", this.today, null));
        views.setTextViewText(R.id.todayDayNumber, String.valueOf(this.today.getDayOfMonth()));
        // The day number shrinks to 34sp when the height is below 140 times the font scale. For
        // example, at fontScale 1.3 the threshold is 182, so a 170-high widget gets 34sp and a
        // 200-high one gets 42sp.
        views.setTextViewTextSize(R.id.todayDayNumber, TypedValue.COMPLEX_UNIT_SP,
                this.size.height < 140.0f * this.size.fontScale ? 34.0f : 42.0f);
        // Without a snapshot, the header, the content description and nothing else carry the empty
        // message, and the other three text blocks are hidden.
        if (this.snapshot == null) {
            views.setTextViewText(R.id.todayHeader, this.context.getString(R.string.widget_empty_message));
            views.setViewVisibility(R.id.todayHoliday, View.GONE);
            views.setViewVisibility(R.id.todayPastil, View.GONE);
            views.setViewVisibility(R.id.todayRest, View.GONE);
            views.setContentDescription(R.id.widgetRoot, this.context.getString(R.string.widget_empty_message));
            return views;
        }
        WidgetLabels l = this.snapshot.labels;
        // dayFor returns null when today is not in the snapshot, which leads to an empty Today
        // with no focal item and a count of zero.
        WidgetDay currentDay = this.snapshot.dayFor(this.today);
        WidgetModel.Today todayModel;
        if (currentDay == null) {
            todayModel = new WidgetModel.Today(null, null, 0);
        } else {
            long nowMillis = this.now.toEpochMilli();
            // Éléments à venir du snapshot suivis de ceux du jour, sans doublon de clé
            ArrayList<WidgetItem> listed = new ArrayList<>();
            // upcoming holds indexes into items. getOrNull skips indexes that fall outside the
            // list instead of throwing.
            for (Object index : this.snapshot.upcoming) {
                WidgetItem item = (WidgetItem) CollectionsKt.getOrNull(this.snapshot.items, ((Number) index).intValue());
                if (item != null) listed.add(item);
            }
            // Upcoming items come before the day's own items, so when both lists hold the same
            // key, the copy from upcoming is the one kept by the de-duplication below.
            List merged = CollectionsKt.plus(listed, this.snapshot.itemsFor(currentDay));
            HashSet<String> seenKeys = new HashSet<>();
            ArrayList<WidgetItem> distinct = new ArrayList<>();
            for (Object o : merged) {
                if (seenKeys.add(((WidgetItem) o).key)) distinct.add((WidgetItem) o);
            }
            // En cours aujourd'hui et pas encore terminés
            ArrayList<WidgetItem> ongoing = new ArrayList<>();
            for (WidgetItem item : distinct) {
                // An item counts as ongoing when today falls between its first and last date,
                // inclusive, and its end is still after now. For example, an item from yesterday
                // to tomorrow qualifies, but one that ended an hour ago today does not.
                if (item.date.compareTo(this.today) <= 0 && item.lastDate.compareTo(this.today) >= 0
                        && WidgetModel.getEndMillis(this.snapshot, item) > nowMillis) {
                    ongoing.add(item);
                }
            }
            ArrayList<WidgetItem> timed = new ArrayList<>();
            for (WidgetItem item : ongoing) {
                if (item.start != null) timed.add(item);
            }
            // Le plus tôt des éléments à heure fixe, sinon le premier élément en cours
            WidgetItem earliest = null;
            for (WidgetItem item : timed) {
                // The strict comparison keeps the first of several items with the same start.
                // start is non-null for every item in timed.
                if (earliest == null || earliest.start > item.start) earliest = item;
            }
            // The earliest timed item wins. When no ongoing item has a start time, the first
            // ongoing item in merge order is used instead, and when nothing is ongoing there is no
            // focal item.
            WidgetItem chosen = earliest != null ? earliest : (ongoing.isEmpty() ? null : ongoing.get(0));
            // The count comes from the day's own count, not from the size of the filtered lists,
            // so it can be positive even when chosen is null.
            todayModel = new WidgetModel.Today(currentDay, chosen, currentDay.count);
        }
        WidgetDay day = todayModel.day;
        WidgetItem focal = todayModel.next;
        int count = todayModel.count;

        // The header joins the weekday and the label with a space and skips whichever is null, so
        // with no day it is blank.
        views.setTextViewText(R.id.todayHeader, CollectionsKt.joinToString(ArraysKt.filterNotNull(
                new String[]{day != null ? day.weekday : null, day != null ? day.label : null}), " ", "", "", -1, "...", null));
        String holiday = day != null ? day.caption : "";
        views.setTextViewText(R.id.todayHoliday, holiday);
        // The holiday line is collapsed rather than left as empty space whenever the day has no
        // caption.
        views.setViewVisibility(R.id.todayHoliday, holiday.length() == 0 ? View.GONE : View.VISIBLE);

        // A status message takes precedence over the focal item, so a signed-out or out-of-range
        // widget never shows an event.
        String status = this.statusText();
        views.setViewVisibility(R.id.todayPastil, View.VISIBLE);
        if (status != null) {
            views.setViewVisibility(R.id.todayStateIcon, View.GONE);
            views.setTextViewText(R.id.todayEvent, status);
            this.palette.applyTextColor(views, R.id.todayEvent, R.color.widget_text_secondary);
        } else if (focal != null) {
            views.setViewVisibility(R.id.todayStateIcon, View.VISIBLE);
            views.setImageViewResource(R.id.todayStateIcon, WidgetsKt.sourceIcon(focal.tone));
            List<?> timeParts = CollectionsKt.listOf(new String[]{
                    focal.start != null && focal.date.equals(this.today) ? focal.time : "", focal.title});
            ArrayList<String> nonEmptyParts = new ArrayList<>();
            for (Object part : timeParts) {
                if (((String) part).length() > 0) nonEmptyParts.add((String) part);
            }
            String eventText = CollectionsKt.joinToString(nonEmptyParts, " ", "", "", -1, "...", null);
            views.setTextViewText(R.id.todayEvent, eventText);
            this.palette.applyTextColor(views, R.id.todayEvent, R.color.widget_text_primary);
        } else {
            views.setViewVisibility(R.id.todayStateIcon, View.GONE);
            // With items but no focal one, this shows the day's count text. With none, it shows
            // emptyToday once complete, otherwise refresh.
            views.setTextViewText(R.id.todayEvent, count > 0 ? day != null ? day.countLabel : "" : this.snapshot.complete ? l.emptyToday :
                    l.refresh);
            this.palette.applyTextColor(views, R.id.todayEvent, R.color.widget_text_secondary);
        }
        // The extra count line needs more than one item and the same tall layout that gets the
        // 42sp number. It repeats day.countLabel below the focal event.
        boolean showRest = status == null && focal != null && count > 1 && this.size.height >= 140.0f * this.size.fontScale;
        views.setViewVisibility(R.id.todayRest, showRest ? View.VISIBLE : View.GONE);
        if (showRest) views.setTextViewText(R.id.todayRest, day != null ? day.countLabel : "");

        String focalTime = null;
        if (focal != null) {
            // The time and title are joined with a space and then trimmed, so an empty time leaves
            // no leading blank. Both isWhitespace and isSpaceChar are checked so that no-break
            // spaces are trimmed too.
            String joined = new StringBuilder(focal.time).append(' ').append(focal.title).toString();
            int start = 0;
            int end = joined.length();
            // Retire les blancs (y compris les espaces Unicode) aux deux bouts
            while (start < end && (Character.isWhitespace(joined.charAt(start)) || Character.isSpaceChar(joined.charAt(start)))) {
                start++;
            }
            while (end > start && (Character.isWhitespace(joined.charAt(end - 1)) || Character.isSpaceChar(joined.charAt(end - 1)))) {
                end--;
            }
            focalTime = joined.substring(start, end);
        }
        // The spoken description joins detail, holiday, status and the focal text with the
        // snapshot's separator, dropping null and empty parts, so screen readers hear what is
        // visible.
        List<?> parts = ArraysKt.filterNotNull(new String[]{day != null ? day.detail : null, holiday, status, focalTime});
        ArrayList<String> nonEmpty = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) nonEmpty.add((String) part);
        }
        views.setContentDescription(R.id.widgetRoot, CollectionsKt.joinToString(nonEmpty, l.separator, "", "", -1, "...", null));
        return views;
    }

    /** Message d'état : widget non connecté, ou jour courant hors de la période du snapshot ; null sinon. */
    public final String statusText() {
        // The order matters: a null snapshot yields null because callers handle that case
        // themselves, a snapshot that is not ready reports signedOut before any date check, and
        // only then does a date outside the snapshot's range report refresh.
        if (this.snapshot == null) return null;
        WidgetLabels l = this.snapshot.labels;
        if (!this.snapshot.ready) return l.signedOut;
        return !WidgetModel.isInRange(this.snapshot, this.today) ? l.refresh : null;
    }

    /**
     * Lays out a weekday header and a grid of week rows for today's month, with chips or dots per
     * day, or shows a single message when the grid reaches past the snapshot's data.
     */
    public final RemoteViews createMonthView() {
        WidgetSize size = this.size;
        float s = size.fontScale;
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_month);
        views.setViewVisibility(R.id.monthBody, View.VISIBLE);
        views.setViewVisibility(R.id.monthInfo, View.GONE);
        views.setOnClickPendingIntent(R.id.monthTitle, this.createPendingIntent("day", this.today, null));
        // Both containers are emptied before rows are added, so only the children appended below
        // are shown.
        views.removeAllViews(R.id.monthWeekdays);
        views.removeAllViews(R.id.monthBody);
        if (this.snapshot == null) {
            views.setTextViewText(R.id.monthTitle, this.context.getString(R.string.widget_empty_message));
            views.setViewVisibility(R.id.monthAdd, View.GONE);
            views.setViewVisibility(R.id.monthStatus, View.GONE);
            views.setOnClickPendingIntent(R.id.widgetRoot, this.createPendingIntent("today", this.today, null));
            return views;
        }
        boolean connected = this.snapshot.ready;
        WidgetLabels l = this.snapshot.labels;
        // Month titles are keyed by the first seven characters of the ISO date, that is the year
        // and month, and a missing key gives a blank title.
        String title = (String) this.snapshot.months.get(this.today.toString().substring(0, 7));
        views.setTextViewText(R.id.monthTitle, title != null ? title : "");
        views.setViewVisibility(R.id.monthAdd, connected ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.monthAdd, this.createPendingIntent("create", this.today, null));
        views.setContentDescription(R.id.monthAdd, l.create);
        views.setOnClickPendingIntent(R.id.widgetRoot, this.createPendingIntent("today", this.today, null));

        LocalDate gridStart = WidgetModel.getGridStart(this.snapshot, this.today);
        LocalDate monthFirst = this.today.withDayOfMonth(1);
        // The row count is the ceiling of the month's length plus the days before the 1st in its
        // first week, divided by seven. For example, 31 days with 5 leading days gives (31 + 5 +
        // 6) / 7 = 6 rows, and 28 days starting on the grid's first column gives 34 / 7 = 4.
        int rows = (monthFirst.lengthOfMonth() + (int) ChronoUnit.DAYS.between(WidgetModel.getGridStart(this.snapshot, monthFirst), monthFirst) + 6) / 7;
        // Grille hors de la période du snapshot : un message remplace les jours
        boolean compact = !(WidgetModel.isInRange(this.snapshot, gridStart)
                && WidgetModel.isInRange(this.snapshot, gridStart.plusDays((rows * 7L) - 1L)));
        // refresh outranks signedOut, so a compact grid always has a non-null status.
        String status = compact ? l.refresh : (!connected ? l.signedOut : null);
        views.setViewVisibility(R.id.monthStatus, status != null ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.monthStatus, status != null ? status : "");

        if (compact) {
            // In compact mode the message moves from the status line into monthInfo, which takes
            // the place of the grid body.
            views.setViewVisibility(R.id.monthStatus, View.GONE);
            views.setViewVisibility(R.id.monthBody, View.GONE);
            views.setViewVisibility(R.id.monthInfo, View.VISIBLE);
            views.setTextViewText(R.id.monthInfo, status != null ? status : "");
            return views;
        }
        // One header label is added per entry in l.weekdays, in the order given.
        for (Object weekday : l.weekdays) {
            RemoteViews row = new RemoteViews(this.context.getPackageName(), R.layout.widget_month_weekday);
            row.setTextViewText(R.id.monthWeekdayLabel, (String) weekday);
            views.addView(R.id.monthWeekdays, row);
        }

        // Puces par cellule selon la hauteur d'une rangée ; 0 : points seulement
        float bodyHeight = size.height - (16.0f * s + (30.0f * s + 20.0f) + (status != null ? 18.0f * s : 0.0f));
        // For example, height 300 at scale 1 with no status gives a body of 300 - 66 = 234. With 5
        // rows that is 46.8 per row, (46.8 - 22) / 13.5 = 1.8, so 1 chip fits. The result is
        // clamped to 0..3, and 0 switches the cells to dots.
        int maxChips = RangesKt.coerceIn((int) ((bodyHeight / rows - 19.0f * s - 3.0f) / (13.5f * s)), 0, 3);
        // Each of the seven columns gets an equal share of the width after 14 units of padding,
        // less 2. For example, a width of 280 gives 266 / 7 - 2 = 36.
        float cellTextWidth = ((size.width - 14.0f) / 7.0f) - 2.0f;
        for (int row = 0; row < rows; row++) {
            RemoteViews rowView = new RemoteViews(this.context.getPackageName(), R.layout.widget_month_row);
            for (int column = 0; column < 7; column++) {
                LocalDate date = gridStart.plusDays(row * 7L + column);
                RemoteViews cell = new RemoteViews(this.context.getPackageName(), R.layout.widget_month_cell);
                WidgetDay day = this.snapshot.dayFor(date);
                // Only the month is compared. Within a grid of a few weeks this is enough to tell
                // today's month from the days borrowed from its neighbours, which are muted.
                boolean inMonth = date.getMonth() == this.today.getMonth();
                cell.setTextViewText(R.id.cellNumber, String.valueOf(date.getDayOfMonth()));
                if (date.equals(this.today)) {
                    cell.setInt(R.id.cellNumber, "setBackgroundResource", R.drawable.circle);
                    this.palette.applyTextColor(cell, R.id.cellNumber, R.color.widget_text_on_accent);
                } else {
                    this.palette.applyTextColor(cell, R.id.cellNumber, inMonth ? R.color.widget_text_primary : R.color.widget_text_muted);
                }

                // A widget that is not connected shows no chips, no dots and no overflow, even for
                // days that hold items.
                List chips = connected && day != null ? this.snapshot.itemsFor(day) : EmptyList.INSTANCE;
                int total = connected && day != null ? day.count : 0;
                int chipCount = maxChips > 0 ? Math.min(maxChips, chips.size()) : 0;
                // Chips and dots never appear together: dots are used only when no chip fits, and
                // at most three are shown.
                int dotCount = maxChips == 0 ? Math.min(3, chips.size()) : 0;
                // These are the items not represented by the chips or dots shown. total comes from
                // the day's count rather than the list size, so it may exceed what the list holds. A
                // result of zero or below hides the "+n" label.
                int overflow = total - (maxChips > 0 ? chipCount : dotCount);

                // The day number reserves at least 18 units, more at larger font scales. For
                // example, "25" at scale 1.3 needs 2 × 9.75 + 3 = 22.5.
                float numberWidth = Math.max(18.0f, String.valueOf(date.getDayOfMonth()).length() * 7.5f * s + 3.0f);
                // The "+n" label reserves about 0.56 of the 8.5 font size per character. For
                // example, "+4" at scale 1 takes 2 × 4.76 + 1 = 10.52.
                float overflowWidth = overflow > 0 ? ("+" + overflow).length() * 0.56f * 8.5f * s + 1.0f : 0.0f;
                String holiday = day != null ? day.caption : "";
                // The holiday caption is shown only if it fits whole next to the number and the
                // overflow label. A caption that would be truncated is dropped instead of cut.
                if (!WidgetModel.truncateToWidth(holiday, cellTextWidth - numberWidth - overflowWidth - 1.0f, 8.5f, s).equals(holiday))
                    holiday = "";
                cell.setTextViewText(R.id.cellHoliday, holiday);
                String holidayKind = day != null ? day.captionTone : null;
                // captionTone picks one of two holiday colours, and any other value, including
                // null, falls back to the secondary text colour.
                this.palette.applyTextColor(cell, R.id.cellHoliday, Intrinsics.areEqual(holidayKind, "holidayCn") ? R.color.widget_holiday_cn : Intrinsics.areEqual(holidayKind, "holidayFr") ?
                        R.color.widget_holiday_fr : R.color.widget_text_secondary);

                int chipIndex = 0;
                // Each of the three chip slots is visited. The first chipCount slots are filled
                // from the day's items and the rest are hidden, so chips left over from the layout
                // never show.
                for (Object o : this.chipIds) {
                    int i = chipIndex + 1;
                    if (chipIndex < 0) throw new ArithmeticException("Index overflow has happened.");
                    int id = ((Number) o).intValue();
                    if (chipIndex < chipCount) {
                        WidgetItem chip = (WidgetItem) chips.get(chipIndex);
                        cell.setViewVisibility(id, View.VISIBLE);
                        // Titles are truncated to the cell width less 3 at a 9.5 size. When
                        // showTitles is false, each chip shows only its tone colour.
                        cell.setTextViewText(id, this.snapshot.showTitles ? WidgetModel.truncateToWidth(chip.title, cellTextWidth - 3.0f, 9.5f, s) : "");
                        int background;
                        // The item's tone picks the chip background, and any tone not listed gets
                        // the default chip.
                        switch (chip.tone) {
                            case "google":
                                background = R.drawable.chip_google;
                                break;
                            case "milestone":
                                background = R.drawable.chip_milestone;
                                break;
                            case "note":
                                background = R.drawable.chip_note;
                                break;
                            case "task":
                                background = R.drawable.chip_task;
                                break;
                            default:
                                background = R.drawable.chip_default;
                                break;
                        }
                        cell.setInt(id, "setBackgroundResource", background);
                    } else {
                        cell.setViewVisibility(id, View.GONE);
                    }
                    chipIndex = i;
                }
                // The dot row is collapsed entirely when there are no dots, so it takes no height
                // in chip mode.
                cell.setViewVisibility(R.id.cellDotRow, dotCount > 0 ? View.VISIBLE : View.GONE);
                int dotIndex = 0;
                for (Object o : this.dotIds) {
                    int i = dotIndex + 1;
                    if (dotIndex < 0) throw new ArithmeticException("Index overflow has happened.");
                    int id = ((Number) o).intValue();
                    if (dotIndex < dotCount) {
                        cell.setViewVisibility(id, View.VISIBLE);
                        int dot;
                        // Dots use the same tone keys as chips, mapped to the matching dot
                        // drawables, with the same default.
                        switch (((WidgetItem) chips.get(dotIndex)).tone) {
                            case "google":
                                dot = R.drawable.dot_google;
                                break;
                            case "milestone":
                                dot = R.drawable.dot_milestone;
                                break;
                            case "note":
                                dot = R.drawable.dot_note;
                                break;
                            case "task":
                                dot = R.drawable.dot_task;
                                break;
                            default:
                                dot = R.drawable.dot_default;
                                break;
                        }
                        cell.setImageViewResource(id, dot);
                    } else {
                        cell.setViewVisibility(id, View.GONE);
                    }
                    dotIndex = i;
                }
                cell.setViewVisibility(R.id.cellOverflow, overflow > 0 ? View.VISIBLE : View.GONE);
                // The text is always set, and only the visibility above decides whether "+n"
                // appears.
                cell.setTextViewText(R.id.cellOverflow, "+" + overflow);
                // Days missing from the snapshot are announced by their ISO date.
                cell.setContentDescription(R.id.cellBox, day != null ? day.accessibilityLabel : date.toString());
                // Every cell opens the day view for its own date, including days from neighbouring
                // months.
                cell.setOnClickPendingIntent(R.id.cellBox, this.createPendingIntent("day", date, null));
                rowView.addView(R.id.cellDays, cell);
            }
            views.addView(R.id.monthBody, rowView);
        }
        return views;
    }

    /**
     * Lists the next upcoming items that have not ended yet, as many as the height allows, or a
     * single status line in their place.
     */
    public final RemoteViews createAgendaView() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_agenda);
        views.setViewVisibility(R.id.agendaItems, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widgetRoot, this.createPendingIntent("today", this.today, null));
        views.removeAllViews(R.id.agendaItems);
        if (this.snapshot == null) {
            views.setTextViewText(R.id.agendaTitle, this.context.getString(R.string.widget_empty_message));
            views.setViewVisibility(R.id.agendaAdd, View.GONE);
            views.setViewVisibility(R.id.agendaStatus, View.GONE);
            return views;
        }
        WidgetLabels l = this.snapshot.labels;
        WidgetDay day = this.snapshot.dayFor(this.today);
        // The title is today's detail text from the snapshot, blank when today has no day entry.
        views.setTextViewText(R.id.agendaTitle, day != null ? day.detail : "");
        views.setViewVisibility(R.id.agendaAdd, this.snapshot.ready ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.agendaAdd, this.createPendingIntent("create", this.today, null));
        views.setContentDescription(R.id.agendaAdd, l.create);

        WidgetSize size = this.size;
        float s = size.fontScale;
        float rowLimit = (s * 21.0f) + 8.0f;
        // 54 units are set aside for the title bar, and the rest is split into rows.
        float listHeight = size.height - 54.0f;
        int fullRows = (int) (listHeight / (38.0f * s + 12.0f));
        boolean condensed = fullRows < 3;
        // The condensed layout is used when fewer than three full rows fit, and the count is
        // clamped to 1..5. At scale 1, height 200 gives listHeight = 146 and 2 full rows, so the layout is
        // condensed with 146 / 29 = 5 items. Height 250 gives 3 rows of the normal layout.
        int maxItems = RangesKt.coerceIn(condensed ? (int) (listHeight / rowLimit) : fullRows, 1, 5);

        long nowMillis = this.now.toEpochMilli();
        ArrayList<WidgetItem> listed = new ArrayList<>();
        // As in the today card, upcoming indexes that point outside items are skipped.
        for (Object index : this.snapshot.upcoming) {
            WidgetItem item = (WidgetItem) CollectionsKt.getOrNull(this.snapshot.items, ((Number) index).intValue());
            if (item != null) listed.add(item);
        }
        ArrayList<WidgetItem> upcoming = new ArrayList<>();
        for (WidgetItem item : listed) {
            // Only the end time is checked here, so an item that started earlier but is still
            // running stays in the list.
            if (WidgetModel.getEndMillis(this.snapshot, item) > nowMillis) upcoming.add(item);
        }
        // needsRefresh is false only when today is before coverageEnd and either enough upcoming items
        // fill the slots or the agenda is both complete and fully synced. It selects the
        // empty-list message below.
        boolean needsRefresh = !(WidgetModel.instantToLocalDate(this.snapshot, this.now).compareTo(this.snapshot.coverageEnd) < 0
                && (upcoming.size() >= maxItems || this.snapshot.upcomingComplete && this.snapshot.complete));

        // Les maxItems premiers éléments à venir
        if (maxItems < 0) {
            throw new IllegalArgumentException("Requested element count " + maxItems + " is less than zero.");
        }
        List items = EmptyList.INSTANCE;
        if (maxItems != 0) {
            if (maxItems >= upcoming.size()) {
                items = CollectionsKt.toList(upcoming);
            } else if (maxItems != 1) {
                ArrayList<WidgetItem> taken = new ArrayList<>(maxItems);
                int takenCount = 0;
                for (WidgetItem item : upcoming) {
                    taken.add(item);
                    if (++takenCount == maxItems) break;
                }
                if (taken.size() == 1) {
                    items = CollectionsKt.listOf(taken.get(0));
                } else if (taken.size() != 0) {
                    items = taken;
                }
            } else {
                if (upcoming.isEmpty()) throw new NoSuchElementException("List is empty.");
                items = CollectionsKt.listOf(upcoming.get(0));
            }
        }
        // An account or range status always wins. Only when there is none does an empty list
        // choose between the refresh and empty messages.
        String status = this.statusText();
        if (status == null) {
            // An empty list shows refresh when needsRefresh, otherwise empty.
            if (items.isEmpty()) status = needsRefresh ? l.refresh : l.empty;
        }
        views.setViewVisibility(R.id.agendaStatus, status != null ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.agendaStatus, status != null ? status : "");

        // Item rows are added only when no status is shown, so the status line and the list never
        // appear together.
        if (status == null) {
            for (Object o : items) {
                WidgetItem item = (WidgetItem) o;
                RemoteViews row = new RemoteViews(this.context.getPackageName(),
                        condensed ? R.layout.widget_agenda_item_compact : R.layout.widget_agenda_item);
                String typeKey = item.tone;
                LocalDate start = item.date;
                String title = item.title;
                row.setImageViewResource(R.id.agendaMarker, WidgetsKt.sourceIcon(typeKey));
                row.setTextViewText(R.id.agendaItemTitle, title);
                // Items that began before today are shown as of today. For example, a multi-day
                // item that started two days ago is labelled with the today text.
                LocalDate date = start.compareTo(this.today) < 0 ? this.today : start;
                // The label uses the today and tomorrow texts when they apply, and otherwise the
                // item's own date label.
                String dateText = date.equals(this.today) ? l.today :
                        date.equals(this.today.plusDays(1L)) ? l.tomorrow : item.dateLabel;
                // All-day items show the all-day label. Timed items show their time range only
                // when they start on the shown date, so a carried-over item shows no time.
                String timeText = item.allDay ? l.allDayLabel :
                        item.start != null && start.equals(date) ? item.range : "";
                ArrayList<String> metaParts = new ArrayList<>();
                for (Object part : CollectionsKt.listOf(new String[]{dateText, timeText})) {
                    if (((String) part).length() > 0) metaParts.add((String) part);
                }
                // The date and time are joined with a middle dot, and an empty time leaves just
                // the date.
                String meta = CollectionsKt.joinToString(metaParts, " \u00b7 ", "", "", -1, "...", null);
                row.setTextViewText(R.id.agendaItemMeta, meta);
                // The description reads the meta line, then the snapshot's separator, then the
                // title.
                row.setContentDescription(R.id.agendaItemRoot, meta + l.separator + title);
                // Items with a record id open that record, passing their own start date. Other
                // items open the day view for the date shown in their row.
                PendingIntent intent = item.recordId != null ? this.createPendingIntent("record", start, item) :
                        this.createPendingIntent("day", (start.compareTo(this.today) < 0) ? this.today : start, null);
                row.setOnClickPendingIntent(R.id.agendaItemRoot, intent);
                views.addView(R.id.agendaItems, row);
            }
        }
        return views;
    }
}
