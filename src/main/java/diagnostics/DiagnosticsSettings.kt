/*
 * Holds one process-wide diagnostics switch, off until something sets it.
 */
package diagnostics

object DiagnosticsSettings {
    @JvmField
    var enabled = false
}
