package app.system

import android.content.Context
import app.core2.AppContext

/**
 * The application context, for code that is created before any activity.
 */
object RsSystemContext {
    @JvmStatic
    fun geti(): RsSystemContext = this

    val context: Context
        get() = AppContext.context
}
