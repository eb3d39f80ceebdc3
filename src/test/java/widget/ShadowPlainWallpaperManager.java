package widget;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow of WallpaperManager. Robolectric's own shadow names
 * android.app.wallpaper.WallpaperDescription, which the SDK 35 framework jar lacks, so
 * WallpaperManager cannot load under it; this one has no wallpaper to give.
 */
@Implements(WallpaperManager.class)
public class ShadowPlainWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        return null;
    }

    @Implementation
    protected void forgetLoadedWallpaper() {
    }
}
