/*
 * Wraps a millisecond timestamp so that toString prints DateTimeUtil's display form.
 */
package app.widget.forecast;

import app.time.DateTimeUtil;

public class TimeValue {

    public long timeMillis;

    public TimeValue(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        return DateTimeUtil.toDisplayString(timeMillis);
    }
}
