package app.widget.style

import android.widget.RemoteViews
import app.util2.TextUtils2
import app.widget.WidgetState
import core.AppHolder
import widget.WidgetConfig
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker

/**
 * Styles a widget's RemoteViews after its config: background colour and alpha, weather icon,
 * refresh button and the tint of the buttons.
 */
object WidgetStyleHelper {
    private val iconPicker = WeatherIconPicker()

    /**
     * The background view is an image tinted with the configured colour and alpha.
     */
    @JvmStatic
    fun setBackground(views: RemoteViews, viewId: Int, config: WidgetConfig, state: WidgetState?) {
        views.setInt(viewId, "setColorFilter", -0x1000000 or config.backgroundColor)
        views.setInt(viewId, "setImageAlpha", Math.round(config.backgroundAlpha * 255))
    }

    /**
     * Shows the icon of the moment's weather, by day or night; without one the icon is hidden.
     */
    @JvmStatic
    fun setWeatherIcon(views: RemoteViews, viewId: Int, iconSet: String, model: MomentModel) {
        val icon = iconPicker.pickForDayTime(model.weather, model.isNight)
        val context = AppHolder.instance.getContext()
        val resId = if (icon == -1) 0 else context.resources.getIdentifier(
            "weather_icons_color_large_" + TextUtils2.twoDigits(icon), "drawable", context.packageName
        )
        if (resId == 0) {
            views.setViewVisibility(viewId, android.view.View.GONE)
            return
        }
        views.setViewVisibility(viewId, android.view.View.VISIBLE)
        views.setImageViewResource(viewId, resId)
    }

    /**
     * The refresh button is disabled and dimmed while the weather loads.
     */
    @JvmStatic
    fun setRefreshState(views: RemoteViews, config: WidgetConfig, isRefreshing: Boolean) {
        views.setBoolean(R.id.btn_refresh, "setEnabled", !isRefreshing)
        views.setInt(R.id.btn_refresh, "setImageAlpha", if (isRefreshing) 96 else 255)
    }

    /**
     * The buttons take the configured text colour, except under the device theme.
     */
    @JvmStatic
    fun setThemeTint(views: RemoteViews, config: WidgetConfig, darkMode: Boolean) {
        if (config.theme == WidgetConfig.ThemeMode.THEME_DEVICE) return
        views.setInt(R.id.btn_refresh, "setColorFilter", -0x1000000 or config.textColor)
        views.setInt(R.id.btn_configuration, "setColorFilter", -0x1000000 or config.textColor)
    }
}
