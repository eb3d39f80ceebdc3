/*
 * Converts between int flags and booleans and writes log lines tagged "AlarmClockOptions", but
 * only while Config.logEnabled is true; each public method just calls a private twin.
 */
package alarm;

import app.core2.Config;
import app.core2.LoggerKt;

public final class AlarmClockUtils {
    private static final void logOption(String msg) {
        if (Config.logEnabled) {
            LoggerKt.writeLog("AlarmClockOptions", msg);
        }
    }

    private static final boolean isNonZero(int value) {
        return value != 0;
    }

    /**
     * Any nonzero value gives true, so -1 and 5 both do.
     */
    public static final boolean intToBool(int value) {
        return isNonZero(value);
    }

    private static final int convertBoolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static final int boolToInt(boolean value) {
        return convertBoolToInt(value);
    }

    public static final void log(String msg) {
        logOption(msg);
    }
}
