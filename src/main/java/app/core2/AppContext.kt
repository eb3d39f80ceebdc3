/*
 * Process-wide holder of the Application; assign application before reading context or
 * mainHandler, which posts to the main looper.
 */
package app.core2

import android.app.Application
import android.content.Context
import android.os.Handler

object AppContext {
    @JvmStatic
    val instance: AppContext get() = this
    lateinit var application: Application
    val context: Context get() = application
    val mainHandler: Handler by lazy { Handler(application.mainLooper) }
}
