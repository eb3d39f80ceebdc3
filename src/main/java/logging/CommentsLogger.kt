/*
 * Formats a tag and message as "tag::message" for the app's top-level info and error loggers.
 * Single-argument calls resolve to those imports, not to these members. logComment sends debug
 * entries tagged "Comments::tag".
 */
package logging

import app.core2.logDebug
import app.core2.logError
import app.core2.logInfo

object CommentsLogger {
    private val prefix = "Comments"
    var enabled = true

    fun logInfo(tag: String, message: String) {
        logInfo("$tag::$message")
    }

    fun info(tag: String, message: String) = logInfo(tag, message)

    fun error(tag: String, message: String) = logError("$tag::$message")

    fun logComment(tag: String, message: String) {
        logDebug("$prefix::$tag", message)
    }
}
