package cg

import app.core2.logDebug
import java.util.Locale

/**
 * Log lines under a tag, the text formatted from its arguments when there are any.
 */
object TaggedLog {
    @JvmStatic
    fun debug(tag: String, text: String, vararg args: Any?) {
        logDebug(tag, format(text, args))
    }

    /**
     * The finest level: goes to the same debug log.
     */
    @JvmStatic
    fun verbose(tag: String, text: String, vararg args: Any?) {
        logDebug(tag, format(text, args))
    }

    private fun format(text: String, args: Array<out Any?>): String =
        if (args.isEmpty()) text else String.format(Locale.US, text, *args)
}
