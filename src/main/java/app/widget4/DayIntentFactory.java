package app.widget4;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the click intent of a forecast day cell: its index, whether it has a forecast, the
 * location and the day's time.
 */
public interface DayIntentFactory {
    PendingIntent createPendingIntent(int index, boolean defined, LocationInfo info, long time);
}
