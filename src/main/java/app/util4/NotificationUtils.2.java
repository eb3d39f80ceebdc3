package app.util4;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {
    /**
     * Create the NotificationChannel, but only on API 26+ and only if it does not exist yet.
     */
    public static void createNotificationChannel(Context context, String channelId, String name, String description, int importance) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left unchanged.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            // name, importance and description are applied only when the channel is first created.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(description);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
