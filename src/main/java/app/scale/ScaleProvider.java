/*
 * Singleton giving a scale factor of 0.35, multiplied by 1.5 to 0.525 on large screens.
 */
package app.scale;

import platform.Platform;

public final class ScaleProvider {
    public static final ScaleProvider instance = new ScaleProvider();

    private ScaleProvider() {
    }

    public final float getScale() {
        return 0.35f * (Platform.instance.isLargeScreen() ? 1.5f : 1);
    }
}
