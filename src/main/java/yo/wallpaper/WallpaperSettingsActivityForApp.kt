package yo.wallpaper

/**
 * The live-wallpaper settings opened from the app's own Settings (with extra "inApp").
 */
class WallpaperSettingsActivityForApp : WallpaperSettingsActivity()
