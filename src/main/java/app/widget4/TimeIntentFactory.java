package app.widget4;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Makes the click intent of a forecast hour cell: its index, whether it has a forecast, the
 * location and the hour's time.
 */
public interface TimeIntentFactory {
    PendingIntent createPendingIntent(int index, boolean defined, LocationInfo info, long time);
}
