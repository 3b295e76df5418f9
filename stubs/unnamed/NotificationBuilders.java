// Stand-in for AndroidX's NotificationCompat.Builder on the reminders' channel (API 26+).
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {
    public static Notification.Builder createChannelBuilder(Context context) {
        return new Notification.Builder(context, "calendrier-reminders-v1");
    }
}
