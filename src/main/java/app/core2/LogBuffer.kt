/*
 * In-memory text log that writeLog in Logger appends to while enabled is true; readers take its
 * tail.
 */
package app.core2

import kotlin.math.max

object LogBuffer {
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var buffer: String = ""

    val recentLog: String
        get() = getTail(10000)

    fun getTail(maxLength: Int): String {
        var result = buffer
        if (result.length > maxLength) {
            val i = max(0, result.length - maxLength)
            // For 10500 characters and maxLength 10000, this keeps the last 10000 and adds
            // "[cut]", five characters over maxLength.
            result = result.substring(i, maxLength + i)
            result = "[cut]$result"
        }
        return result
    }
}
