/*
 * Plain mutable holder of three display flags, all false by default.
 */
package app.widget;

public final class WidgetSettings {
    public boolean showClock;
    public boolean showForecast;
    public boolean showWeather;
}
