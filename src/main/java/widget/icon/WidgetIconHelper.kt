/*
 * Applies an icon set to a widget image view by setting a color filter and an alpha, then swaps
 * the requested drawable for a set-specific variant where one exists. The resulting resource is
 * set last. Unknown set ids keep the drawable unchanged.
 */
package widget.icon

import android.graphics.Color
import android.widget.RemoteViews
import app.state2.WeatherIcons
import app.widget5.RemoteViewLayouts

/**
 * Icon theme helper for Android widget RemoteViews.
 *
 * Maps icon set IDs ("shape", "colorBright") to drawable resources
 * and applies them with color filters and alpha values.
 */
object WidgetIconHelper {

    @JvmField
    val instance = this

    /**
     * Fixed to the default weather icon; getIconRes returns it unchanged.
     */
    @JvmField
    val iconRes: Int = WeatherIcons.defaultIcon

    fun getIconRes(): Int = iconRes

    fun applyIconSet(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconResId: Int) {
        var res = iconResId
        when (iconSetId) {
            "shape" -> {
                RemoteViewLayouts.setOpaqueColorFilter(remoteViews, viewId, Color.WHITE)
                // The shape set shows the night sky drawable in place of the sun.
                if (res == WeatherIcons.sun) {
                    res = WeatherIcons.nightSky
                }
                // 204 of 255 leaves the icon at 80 percent opacity.
                RemoteViewLayouts.setImageAlpha(remoteViews, viewId, 204)
            }

            "colorBright" -> {
                RemoteViewLayouts.setOpaqueColorFilter(remoteViews, viewId, 0xFFFFFF)
                if (res == WeatherIcons.sunrise) res = WeatherIcons.sunriseBright
                if (res == WeatherIcons.sunLow) res = WeatherIcons.sunLowBright
                if (res == WeatherIcons.sunCloud) res = WeatherIcons.sunCloudBright
                if (res == WeatherIcons.sunRain) res = WeatherIcons.sunRainBright
                if (res == WeatherIcons.snow) res = WeatherIcons.snowBright
                if (res == WeatherIcons.rain) res = WeatherIcons.rainBright
                // Every wind scale drawable in the range collapses to a single bright variant.
                if (res in WeatherIcons.windScaleFirst..WeatherIcons.windScaleLast) res = WeatherIcons.windScaleBright
                if (res == WeatherIcons.tornSail) res = WeatherIcons.tornSailBright
                RemoteViewLayouts.setImageAlpha(remoteViews, viewId, 255)
            }

            else -> {
                // Unlike the other sets, this branch uses the plain color filter call.
                RemoteViewLayouts.setColorFilter(remoteViews, viewId, 0xFFFFFF)
                RemoteViewLayouts.setImageAlpha(remoteViews, viewId, 255)
            }
        }
        // Runs after the swaps, so the replaced resource is shown rather than the requested one.
        remoteViews.setImageViewResource(viewId, res)
    }
}
