/*
 * Wraps an integer state and counts states 1 and 3 as active.
 */
package ads

class LoadStatus(val state:Int) {
    fun isActive(): Boolean =
        state == 1 || state == 3

    companion object
}
