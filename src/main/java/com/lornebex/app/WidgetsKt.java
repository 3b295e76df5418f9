/*
 * Chooses the drawable resource shown beside an item for its source kind.
 */
package com.lornebex.app;

public final class WidgetsKt {
    /** Maps an item source kind to its widget icon. */
    public static final int sourceIcon(String kind) {
        switch (kind) {
            case "google":
                return R.drawable.widget_source_google;
            case "milestone":
                return R.drawable.widget_source_milestone;
            case "note":
                return R.drawable.widget_source_note;
            case "task":
                return R.drawable.widget_source_task;
            default:
                break;
        }
        // Every other kind gets the event icon; kind must be non-null, since switching on a null
        // string throws NullPointerException.
        return R.drawable.widget_source_event;
    }
}
