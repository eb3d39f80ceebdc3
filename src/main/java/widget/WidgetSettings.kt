package widget

import android.appwidget.AppWidgetManager
import app.core2.AppContext
import app.widget.WidgetSize

/**
 * What the home screen holds of the app's widgets, as the wallpaper options ask it.
 */
class WidgetSettings private constructor() {

    /**
     * True when one of the app's widgets placed on the home screen is as large as the screen
     * itself (in dp, in portrait or in landscape), so that it covers the wallpaper.
     */
    fun hasFullScreenWidget(): Boolean {
        val context = AppContext.context
        val manager = AppWidgetManager.getInstance(context) ?: return false
        val metrics = context.resources.displayMetrics
        val screenWidth = (metrics.widthPixels / metrics.density).toInt()
        val screenHeight = (metrics.heightPixels / metrics.density).toInt()
        val shortSide = minOf(screenWidth, screenHeight)
        val longSide = maxOf(screenWidth, screenHeight)
        for (provider in manager.installedProviders) {
            if (provider.provider.packageName != context.packageName) continue
            for (id in manager.getAppWidgetIds(provider.provider)) {
                val size = WidgetSize(manager.getAppWidgetOptions(id))
                if (size.portraitWidth >= shortSide && size.portraitHeight >= longSide) return true
                if (size.landscapeWidth >= longSide && size.landscapeHeight >= shortSide) return true
            }
        }
        return false
    }

    companion object {
        private val instance = WidgetSettings()

        @JvmStatic
        fun getInstance(): WidgetSettings = instance
    }
}
