/*
 * Contract for an object that produces a PendingIntent on request.
 */
package app.widget;

import android.app.PendingIntent;

public interface PendingIntentBuilder {
    PendingIntent build();
}
