/*
 * Mutable holder for the results of ClockLayoutBuilder: time bounds, AM/PM and event-time text,
 * time-zone label, date pattern and date text size.
 */
package app.clock;

public class ClockViewParams {
    public TimeAmPmParams params;
    public boolean bigView;
    public boolean showAmPm;
    public String amPmText;
    public boolean hasAmPmText;
    public String timeZone;

    public String datePattern;
    public int textSize;
}
