package app.widget;

/**
 * The state a widget is drawn in: the day phase and whether it is night at its location.
 */
public class WidgetState {
    public int phase;
    public boolean night;

    public boolean isNight() {
        return night;
    }
}
