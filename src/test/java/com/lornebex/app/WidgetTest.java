package com.lornebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final String HASH = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
    Application app;
    PluginHost host;
    ShadowAppWidgetManager widgets;
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    long now = Instant.now().toEpochMilli();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new PluginHost();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    static JSONObject item(String key, String title, String tone, LocalDate date, LocalDate lastDate, Long start, Long end) throws Exception {
        return new JSONObject().put("key", key).put("recordId", start == null ? JSONObject.NULL : "3f2504e0-4f89-11d3-9a0c-0305e82c330" + key)
                .put("title", title).put("tone", tone).put("date", date.toString()).put("lastDate", lastDate.toString())
                .put("start", start == null ? JSONObject.NULL : start).put("end", end == null ? JSONObject.NULL : end)
                .put("allDay", start == null).put("time", "10:00").put("range", "10:00 - 11:00").put("dateLabel", "Fri " + date.getDayOfMonth());
    }

    JSONObject snapshot() throws Exception {
        LocalDate first = today.withDayOfMonth(1).minusDays(7);
        JSONArray days = new JSONArray();
        for (LocalDate date = first; date.isBefore(first.plusDays(56)); date = date.plusDays(1)) {
            JSONArray items = date.equals(today) ? new JSONArray("[0,1]") : date.equals(today.plusDays(1)) ? new JSONArray("[1,2]") : new JSONArray();
            days.put(new JSONObject().put("date", date.toString()).put("label", date.getDayOfMonth() + " Dec").put("weekday", "Wed")
                    .put("month", date.toString().substring(0, 7)).put("caption", date.equals(today) ? "Fete" : "").put("captionTone", "holidayFr")
                    .put("detail", "Day " + date).put("count", items.length()).put("countLabel", items.length() + " events")
                    .put("a11y", "Day " + date).put("items", items));
        }
        JSONObject labels = new JSONObject().put("today", "Today").put("tomorrow", "Tomorrow").put("allDay", "All day").put("empty", "Nothing planned")
                .put("emptyToday", "Nothing today").put("signedOut", "Sign in").put("refresh", "Open to refresh").put("create", "New event")
                .put("separator", ", ").put("weekdays", new JSONArray("[\"Mo\",\"Tu\",\"We\",\"Th\",\"Fr\",\"Sa\",\"Su\"]"));
        return new JSONObject().put("schemaVersion", 1).put("state", "ready").put("workspaceHash", HASH).put("timeZone", "UTC")
                .put("weekStartsOn", 1).put("showTitles", true).put("complete", true).put("coverageStart", first.toString())
                .put("coverageEnd", first.plusDays(56).toString()).put("horizonEnd", first.plusDays(56).toString()).put("upcomingComplete", true)
                .put("labels", labels).put("months", new JSONArray().put(new JSONObject().put("month", today.toString().substring(0, 7)).put("label", "This month")))
                .put("items", new JSONArray()
                        .put(item("1", "Standup call", "google", today, today, now + 3_600_000L, now + 7_200_000L))
                        .put(item("2", "Trip", "milestone", today, today.plusDays(1), null, null))
                        .put(item("3", "Dentist", "task", today.plusDays(1), today.plusDays(1), now + 86_400_000L, now + 90_000_000L)))
                .put("days", days).put("upcoming", new JSONArray("[0,1,2]"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of every visible view with that id, in layout order. */
    static List<String> texts(View view, int id, List<String> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    @Test
    public void todayWidgetShowsTheDayAndItsNextItem() throws Exception {
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        assertEquals("{\"status\":\"published\"}", host.execute("widget_publish", snapshot()).toString());
        View view = widgets.getViewFor(id);
        assertEquals(String.valueOf(today.getDayOfMonth()), text(view, R.id.todayDayNumber));
        assertEquals("Wed " + today.getDayOfMonth() + " Dec", text(view, R.id.todayHeader));
        assertEquals("Fete", text(view, R.id.todayHoliday));
        assertEquals("10:00 Standup call", text(view, R.id.todayEvent));
        assertEquals("2 events", text(view, R.id.todayRest));
    }

    @Test
    public void upcomingWidgetListsItemsUnderTodayAndTomorrow() throws Exception {
        int id = widgets.createWidget(UpcomingWidget.class, R.layout.widget_agenda);
        host.execute("widget_publish", snapshot());
        View view = widgets.getViewFor(id);
        assertEquals("Day " + today, text(view, R.id.agendaTitle));
        assertEquals(List.of("Standup call", "Trip", "Dentist"), texts(view, R.id.agendaItemTitle, new ArrayList<>()));
        assertEquals(List.of("Today \u00b7 10:00 - 11:00", "Today \u00b7 All day", "Tomorrow \u00b7 10:00 - 11:00"), texts(view, R.id.agendaItemMeta, new ArrayList<>()));
    }

    @Test
    public void monthWidgetDrawsTheGridWithChipsAfterAResize() throws Exception {
        int id = widgets.createWidget(MonthWidget.class, R.layout.widget_month);
        host.execute("widget_publish", snapshot());
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 600);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 600);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        View view = widgets.getViewFor(id);
        assertEquals("This month", text(view, R.id.monthTitle));
        assertEquals(List.of("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"), texts(view, R.id.monthWeekdayLabel, new ArrayList<>()));
        List<String> numbers = texts(view, R.id.cellNumber, new ArrayList<>());
        assertEquals(0, numbers.size() % 7);
        assertTrue(numbers.contains(String.valueOf(today.lengthOfMonth())));
        // Today's and tomorrow's chips, wide enough for the whole title only after the resize.
        assertEquals(List.of("Standup call", "Trip"), texts(view, R.id.cellChip0, new ArrayList<>()));
        assertEquals(List.of("Trip", "Dentist"), texts(view, R.id.cellChip1, new ArrayList<>()));
    }

    JSONObject take() throws Exception {
        return host.execute("widget_take_activation", new JSONObject().put("schemaVersion", 1));
    }

    JSONObject open(String link) throws Exception {
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity.class));
        return take();
    }

    @Test
    public void tapOpensTheLinkThatWidgetTakeActivationAnswersOnce() throws Exception {
        int id = widgets.createWidget(UpcomingWidget.class, R.layout.widget_agenda);
        host.execute("widget_publish", snapshot());
        ViewGroup rows = widgets.getViewFor(id).findViewById(R.id.agendaItems);
        rows.getChildAt(0).performClick();
        host.controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("{\"activation\":{\"workspaceHash\":\"" + HASH + "\",\"action\":\"record\",\"date\":\"" + today
                + "\",\"recordId\":\"3f2504e0-4f89-11d3-9a0c-0305e82c3301\",\"key\":\"1\"}}", take().toString());
        assertEquals("{\"activation\":null}", take().toString());
    }

    @Test
    public void linksFailingTheirChecksStoreNothingOrDropTheField() throws Exception {
        assertTrue(open("calendrier-widget://open/day?w=ABC&d=2026-12-01").isNull("activation"));
        assertTrue(open("calendrier-widget://open/delete?w=" + HASH).isNull("activation"));
        JSONObject activation = open("calendrier-widget://open/day?w=" + HASH + "&d=2026-1-01&r=not-a-uuid&k=a%01b").getJSONObject("activation");
        assertTrue(activation.isNull("date") && activation.isNull("recordId") && activation.isNull("key"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calendrier-widget://open/create?w=" + HASH), app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, new Intent(link).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create();
        assertTrue(take().isNull("activation"));
        Robolectric.buildActivity(MainActivity.class, link).create();
        assertEquals("create", take().getJSONObject("activation").getString("action"));
    }

    @Test
    public void refreshAlarmTargetsTheEarliestBoundaryAndItsReceiverRedraws() throws Exception {
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        host.execute("widget_publish", snapshot());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long midnight = today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(Math.min(now + 7_200_000L, midnight) + 1000, alarm.triggerAtTime);
        new File(app.getNoBackupFilesDir(), "widgets-v1.json").delete();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.widget_empty_message), text(widgets.getViewFor(id), R.id.todayHeader));
    }

    @Test
    public void invalidSnapshotIsRefusedAndWidgetsKeepTheEmptyMessage() throws Exception {
        int todayId = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        int agendaId = widgets.createWidget(UpcomingWidget.class, R.layout.widget_agenda);
        int monthId = widgets.createWidget(MonthWidget.class, R.layout.widget_month);
        JSONObject sixWeekdays = snapshot();
        sixWeekdays.getJSONObject("labels").getJSONArray("weekdays").remove(6);
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("widget_publish", sixWeekdays)));
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("widget_publish", snapshot().put("schemaVersion", 2))));
        assertEquals("INVALID_INPUT", PluginHost.code(host.execute("widget_publish", snapshot().put("timeZone", "Mars/Olympus"))));
        String empty = app.getString(R.string.widget_empty_message);
        assertEquals(empty, text(widgets.getViewFor(todayId), R.id.todayHeader));
        assertEquals(empty, text(widgets.getViewFor(agendaId), R.id.agendaTitle));
        assertEquals(empty, text(widgets.getViewFor(monthId), R.id.monthTitle));
    }
}
