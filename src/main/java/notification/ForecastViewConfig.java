package notification;

/**
 * How the ongoing notification's forecast row looks: its layouts, colours and icon style, set by
 * OngoingNotification and read by ForecastViewFactory.
 */
public class ForecastViewConfig {
    public boolean isNotification;
    public int layoutId;
    public int timeCellLayoutId;
    public int liveDayCellLayoutId;
    public int dayCellLayoutId;
    public boolean showLocationName;
    public boolean largeIcons;
    public int baseColor;
    public String iconStyle;
    public Integer backgroundColor;
    public Integer accentColor;
    public int labelColor;
}
