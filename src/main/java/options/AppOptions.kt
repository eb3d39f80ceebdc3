package options

import alarm.NotificationOptions
import alarm.WallpaperOptions
import alarm.WidgetsOptions
import yo.lib.mp.model.options.Options

/**
 * The app's options: the model's tree with the app's own nodes (notifications, widgets,
 * wallpaper) added once, so that they are read and saved with the rest.
 */
class AppOptions : Options() {
    init {
        if (!areChildrenAdded) {
            areChildrenAdded = true
            root.addChild(NotificationOptions)
            root.addChild(WidgetsOptions)
            root.addChild(WallpaperOptions)
        }
    }
}
