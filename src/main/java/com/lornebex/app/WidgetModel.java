package com.lornebex.app;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Objects;

/**
 * Calculs purs des widgets, sans Android : les providers lisent un instantané
 * [WidgetSnapshot] et le rendent via ces fonctions.
 */
public final class WidgetModel {
    private WidgetModel() {}

    /** Contenu du widget "prochain + compteur du jour". */
    public static final class Today {
        public final WidgetDay day;
        public final WidgetItem next;
        public final int count;

        public Today(WidgetDay day, WidgetItem next, int count) {
            this.day = day;
            this.next = next;
            this.count = count;
        }

        @Override public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Today)) return false;
            Today t = (Today) o;
            return Objects.equals(day, t.day) && Objects.equals(next, t.next) && count == t.count;
        }
        @Override public final int hashCode() {
            int result = (day == null ? 0 : day.hashCode()) * 31;
            result = (result + (next == null ? 0 : next.hashCode())) * 31;
            return Integer.hashCode(count) + result;
        }
        @Override public final String toString() {
            return "Today(day=" + day + ", next=" + next + ", count=" + count + ")";
        }
    }

    /** Classe sans état : la comparer à une autre instance ou la hacher lève une NullPointerException. */
    public static final class Upcoming {
        @Override public final boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Upcoming) throw null;
            return false;
        }
        @Override public final int hashCode() { throw null; }
        @Override public final String toString() {
            return "Upcoming(items=null, needsRefresh=false)";
        }
    }

    /** Vrai si la date tombe dans [rangeStart, rangeEnd) de l'instantané. */
    public static boolean isInRange(WidgetSnapshot snap, LocalDate date) {
        // Half-open range: a date equal to rangeEnd is out, so consecutive ranges never share a
        // day.
        return date.compareTo(snap.coverageStart) >= 0 && date.compareTo(snap.coverageEnd) < 0;
    }

    /** Fin en epoch-ms : [end] si connue, sinon minuit suivant le dernier jour au fuseau de l'instantané. */
    public static long getEndMillis(WidgetSnapshot snap, WidgetItem item) {
        // Using atStartOfDay in the zone finds the real first instant of the next day, even when a
        // clock change skips midnight.
        return item.end != null ? item.end
                : item.lastDate.plusDays(1).atStartOfDay(snap.zone).toInstant().toEpochMilli(); // fin exclusive
    }

    /** Déplace une date absolue dans le fuseau fixé à l'écriture de l'instantané. */
    public static LocalDate instantToLocalDate(WidgetSnapshot snap, Instant instant) {
        return instant.atZone(snap.zone).toLocalDate();
    }

    /** Premier jour de la grille du mois, la semaine commençant selon firstDayOfWeek. */
    public static LocalDate getGridStart(WidgetSnapshot snap, LocalDate month) {
        LocalDate firstDay = month.withDayOfMonth(1);
        // Only 0 means a Sunday start; every other value gives Monday.
        DayOfWeek weekStart = snap.weekStartsOn == 0 ? DayOfWeek.SUNDAY : DayOfWeek.MONDAY;
        // Adding 7 keeps the difference non-negative before the modulo. For a month starting on a
        // Wednesday (3), a Monday start gives 2 days back and a Sunday start (7) gives 3.
        int daysFromWeekStart = (firstDay.getDayOfWeek().getValue() - weekStart.getValue() + 7) % 7;
        return firstDay.minusDays(daysFromWeekStart);
    }

    /** Troncature en caractères Unicode complets selon une largeur estimée (glyphes larges à partir de U+2E80). */
    public static String truncateToWidth(String text, float maxPixels, float glyphPixels, float textScale) {
        StringBuilder result = new StringBuilder();
        float used = 0f;
        // The loop steps by code point so a surrogate pair is never split.
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            // This reduces to codePoint >= 0x2E80, because the 0xFF00 to 0xFFEF range is already
            // above it.
            boolean fullWidth =
                    !(codePoint < 0x2E80 && (codePoint < 0xFF00 || codePoint >= 0xFFF0));
            // With glyphPixels 10 and scale 1, a narrow glyph costs 5.6 and a wide one costs 10.
            float next = used + (fullWidth ? 1.0f : 0.56f) * glyphPixels * textScale;
            // Text stops at the first glyph that does not fit, with no ellipsis. At 20 pixels that
            // allows three narrow glyphs (16.8).
            if (next > maxPixels) break;
            used = next;
            result.appendCodePoint(codePoint);
            index += Character.charCount(codePoint);
        }
        return result.toString();
    }
}
