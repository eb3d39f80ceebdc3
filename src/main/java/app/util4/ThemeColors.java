package app.util4;

/**
 * Colours read from a theme: color is android:textColor, textColor is android:textColorPrimary;
 * a colour the theme does not give stays 0.
 */
public final class ThemeColors {
    public int color;
    public int accentColor;
    public int textColor;
    public int backgroundColor;
}
