/*
 * Posts a system notification with a photo when new landscapes appear for the home location.
 * start() subscribes to location-manager changes and to change events of the home LocationInfo.
 * When the home id changes, the LocationInfo subscription moves to the new home. Each LocationInfo
 * change checks the option and asks which landscapes to announce. If there are any, the first
 * one's thumbnail is loaded asynchronously with Picasso and all of them are marked notified at
 * once. When the bitmap arrives, showNotification builds a big-picture notification, logs an
 * analytics event for the pending id and posts it.
 */
package app.notify;

import app.core.AppHost;
import app.core2.Analytics;
import app.core2.CrashReporter;
import app.landscape.LaunchIntents;
import app.util3.Utils;
import app.util4.PendingIntentKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import alarm.NotificationOptions;

import log.Logger;
import core.AppHolder;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LandscapeNotificationController {
    private final Context context;
    private NotificationChannel channel;
    /**
     * Id of the landscape whose thumbnail is loading. loadThumbnail sets it, and showNotification
     * reads it for analytics and then clears it.
     */
    private String pendingLandscapeId;
    /**
     * Home LocationInfo currently subscribed to. start() must run first, because the home-change
     * listener dereferences it.
     */
    private LocationInfo locationInfo;
    private EventListener homeChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // If the home id is unchanged, the subscription is already correct. Otherwise the
            // listener is removed from the old LocationInfo before it is added to the new one, so
            // a change is never handled twice.
            String homeId = AppHost.getInstance().getModel().getLocationManager().resolveHomeId();
            if (Utils.equalsNullSafe(locationInfo.getId(), homeId)) {
                return;
            }
            locationInfo.onChange.remove(locationChangeListener);
            locationInfo = LocationInfoCollection.get(homeId);
            locationInfo.onChange.add(locationChangeListener);
        }
    };
    private EventListener locationChangeListener = (EventListener<Event>) event -> notifyIfNewLandscapes(event);
    /**
     * Kept in a field because Picasso holds targets only by weak reference. A failed load does
     * nothing, so no notification appears for those landscapes, which are already marked notified.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }
    };

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    private void notifyIfNewLandscapes(Event event) {
        if (!NotificationOptions.isLandscapeNotificationsEnabled2()) {
            return;
        }
        String homeId = AppHost.getInstance().getModel().getLocationManager().resolveHomeId();
        String[] landscapeIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId);
        boolean notify = landscapeIds.length != 0;
        Logger.debug("handleServerLocationInfoUpdate: notify=" + notify);
        // Only the first id's thumbnail is shown, but every landscape found is marked notified
        // right after the load starts, without waiting for it to finish.
        if (notify) {
            loadThumbnail(landscapeIds);
            LocationLandscapeUtil.markAllLandscapesNotified(homeId);
        }
    }

    private void loadThumbnail(String[] landscapeIds) {
        pendingLandscapeId = landscapeIds[0];
        String url = LandscapeServer.resolvePhotoThumbnailUrl(pendingLandscapeId);
        Picasso.get().load(url).into(thumbnailTarget);
    }

    private void showNotification(Bitmap bitmap) {
        Context context = AppHolder.get().getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
        // Home info is looked up again at display time. If it is gone, nothing is shown and
        // pendingLandscapeId stays set.
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(
                AppHost.getInstance().getModel().getLocationManager().resolveHomeId());
        if (locationInfo == null) {
            return;
        }

        // Below API 31 the title also names the location, and the launcher icon is drawn into a
        // bitmap to serve as the expanded large icon. From API 31 up, the short title is used on
        // its own.
        boolean shouldShowLargeIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        String title = Strings.translate("New landscape");;
        if (shouldShowLargeIcon) {
            title = locationInfo.formatTitle() + ". " + Strings.translate("New landscapes added");
        }

        pictureStyle.setBigContentTitle(title);
        if (shouldShowLargeIcon) {
            Drawable drawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
            // The bitmap takes the drawable's intrinsic size and is cleared to transparent, then
            // the drawable is stretched over the whole canvas.
            Bitmap largeIcon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            largeIcon.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(largeIcon);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            pictureStyle.bigLargeIcon(largeIcon);
        }
        pictureStyle.bigPicture(bitmap);
        pictureStyle.setBigContentTitle(title);
        notificationBuilder.setStyle(pictureStyle);

        notificationBuilder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(true);

        String notificationText = Strings.translate("New landscapes added");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (channel == null) {
                CharSequence name = notificationText;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel is created once per controller instance and then reused; its visible
                // name is the translated notification text.
                channel = new NotificationChannel("landscapes", name, importance);
                manager.createNotificationChannel(channel);
            }
            notificationBuilder.setChannelId("landscapes");
        }

        // Tapping the notification opens the app with the new-landscapes action.
        // FLAG_UPDATE_CURRENT with request code 33 makes repeated notifications reuse one pending
        // intent and update its extras.
        Intent intent = LaunchIntents.create(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        PendingIntent pendingIntent =
                PendingIntentKt.getActivityPendingIntent(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // This replaces the title set above, so the collapsed view always reads "New landscapes
        // added" while the expanded view keeps the longer title.
        notificationBuilder.setContentTitle(Strings.translate("New landscapes added"));
        Notification notification = notificationBuilder.build();

        /**
         * Log analytics event notification created
         */
        Map<String, String> parameters = new HashMap<>();
        parameters.put("landscapeId", pendingLandscapeId);
        Analytics.logEvent("new_landscape_notification", parameters);
        Logger.debug("new_landscape_notification, id=" + pendingLandscapeId);
        pendingLandscapeId = null;

        // The id is fixed at 31, so a newer notification replaces one still on screen.
        manager.notify(31, notification);
    }

    public void start() {
        LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(homeChangeListener);
        String homeId = locationManager.resolveHomeId();
        locationInfo = LocationInfoCollection.getOrNull(homeId);
        if (locationInfo != null) {
            locationInfo.onChange.add(locationChangeListener);
        } else {
            // A missing home LocationInfo is treated as fatal: the location-manager state is
            // recorded with the crash reporter before the exception is thrown.
            CrashReporter.setBoolean("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());
            CrashReporter.setString("geoLocationInfo.locationId", locationManager.getGeoLocationInfo().getLocationId());
            CrashReporter.setString("fixedHomeId", locationManager.getFixedHomeId());
            CrashReporter.setString("homeLocationId", homeId);
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
    }
}
