/*
 * Hands out the platform's widget manager for the given context.
 */
package compat

import android.appwidget.AppWidgetManager
import android.content.Context

object WidgetManagerCompat {
    @JvmStatic
    fun getManager(context: Context): AppWidgetManager = AppWidgetManager.getInstance(context)
}
