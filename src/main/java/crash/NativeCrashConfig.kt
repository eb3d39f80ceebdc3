/*
 * Holds one process-wide switch, off until something sets it true.
 */
package crash

object NativeCrashConfig {
    @JvmField
    var disabled = false
}
