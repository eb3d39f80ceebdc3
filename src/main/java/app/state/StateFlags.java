/*
 * Abstract holder of four display toggles: seconds, date, day and 24-hour time, all false until
 * set.
 */
package app.state;

public abstract class StateFlags {
    public boolean showSeconds;
    public boolean showDate;
    public boolean showDay;
    public boolean use24Hour;
}
