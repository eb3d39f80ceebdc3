/*
 * Finds the ThemeMode whose value field equals the given integer by scanning all constants in
 * declaration order. A value with no match throws Error instead of returning null.
 */
package app.widget;

import widget.WidgetConfig;

public final class WidgetProviderTypes {
    private static final WidgetConfig.ThemeMode findProviderType(int value) {
        WidgetConfig.ThemeMode mode = null;
        for (WidgetConfig.ThemeMode v : WidgetConfig.ThemeMode.values()) {
            boolean equal = v.value == value;
            if (equal) {
                mode = v;
                break;
            }
        }
        if (mode == null) throw new Error("Unknown value " + value);
        return mode;
    }

    public static final WidgetConfig.ThemeMode getProviderType(int providerId) {
        return findProviderType(providerId);
    }
}
