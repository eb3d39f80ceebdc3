/*
 * Registers a notification channel at most once per id, on API 26 and up; on older versions it
 * fetches the manager but creates nothing.
 */
package app.util4;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {

    public static void createNotificationChannel(Context ctx, String channelId, String channelName, String channelDescription, int importance) {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If a channel with this id already exists it is left as it is, so a changed name,
            // description or importance passed here is not applied to it.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // Create the NotificationChannel
                String name = channelName;
                String description = channelDescription;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
