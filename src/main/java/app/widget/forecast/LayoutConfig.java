package app.widget.forecast;

/**
 * How a forecast widget is laid out for its size: how many day and hour cells fit, their layouts
 * and widths, and the panel colour.
 */
public class LayoutConfig {
    public int layoutId;
    public int dayLayoutId;
    public int liveDayLayoutId;
    public int timeLayoutId;
    public int dayCount;
    public int maxCellCount;
    public int cellWidth;
    public int dateWidth;
    public int color;
    public boolean visible;
    public boolean compact;
    public boolean useBackgroundImage;
    public boolean drawDivider;
}
