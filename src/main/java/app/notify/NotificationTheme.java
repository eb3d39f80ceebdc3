/*
 * Builds a notification colour theme by name. "day" gives a white background with dark text, and
 * "night" gives black with light text. Any other name gives only a transparent background and
 * leaves the text and accent colours null.
 */
package app.notify;

import android.graphics.Color;
import android.os.Build;

public class NotificationTheme {
    public final String themeName;
    public Integer backgroundColor;
    public Integer textColor;
    public Integer accentColor;

    private NotificationTheme(String themeName) {
        this.themeName = themeName;
    }

    public static NotificationTheme create(String name) {
        NotificationTheme theme = new NotificationTheme(name);
        // From API 31 up, the stored themeName keeps the caller's name, but the colours always
        // come from the default branch.
        if (Build.VERSION.SDK_INT >= 31) name = "default";
        switch (name) {
            case "day": {
                theme.backgroundColor = 0xffffffff;
                theme.textColor = 0xde000000;
                theme.accentColor = 0x8a000000;
                break;
            }
            case "night": {
                theme.backgroundColor = 0xff000000;
                theme.textColor = 0xffffffff;
                theme.accentColor = 0xb3ffffff;
                break;
            }
            default: {
                theme.backgroundColor = Color.TRANSPARENT;
            }
        }
        return theme;
    }
}
