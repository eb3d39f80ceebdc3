package app.util4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmHelper {
    /**
     * Set exact alarm even when phone is in the inactive mode.
     */
    public static void setExactAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // API 23 and above use the idle-exempt exact call; below that, the exact call is used only
        // when DeviceUtils.isEnabled() is true, otherwise the inexact set.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (DeviceUtils.isEnabled()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            // Plain set lets the system defer or batch the alarm, so the trigger time is only a
            // lower bound.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Set alarm even when phone is in the inactive mode.
     * On Android 12+ the alarm is not exact, otherwise an exact alarm is set.
     */
    public static void setExactAlarmAllowWhileIdle(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 the alarm is not exact, and the exact-alarm permission is never needed
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            // Below Android 12 this delegates, so its own version branches still apply.
            setExactAlarm(context, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Can we schedule exact alarms?
     */
    public static boolean canScheduleExactAlarms2(Context context) {
        // Before Android 12 exact alarms need no grant, so the default true stands.
        boolean canScheduleExactAlarms = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
        }

        return canScheduleExactAlarms;
    }
}
