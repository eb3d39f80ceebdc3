/*
 * Wraps AlarmManager scheduling across Android versions, using RTC_WAKEUP with wall-clock
 * milliseconds throughout. setExactAlarm picks the exact call available for the API level.
 * setExactAlarmAllowWhileIdle switches to an inexact alarm that may fire while idle from API 31
 * on, and delegates to setExactAlarm below that.
 */
package app.util4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmHelper {

    public static boolean canScheduleExactAlarms2(Context context) {
        // Below API 31 there is no canScheduleExactAlarms check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    public static void setExactAlarm(Context context, long triggerAtMs, PendingIntent alarmPI) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, alarmPI);
        } else if (DeviceUtils.isEnabled()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, alarmPI);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, alarmPI);
        }
    }

    public static void setExactAlarmAllowWhileIdle(Context ctx, long triggerAtMs, PendingIntent alarmPI) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // setExactAndAllowWhileIdle requires the exact alarms permission on API level 31 and up
            // setAndAllowWhileIdle may not trigger at the exact time.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, alarmPI);
        } else {
            // Fall back to the exact alarm on API level 30 and below
            setExactAlarm(ctx, triggerAtMs, alarmPI);
        }
    }

}
