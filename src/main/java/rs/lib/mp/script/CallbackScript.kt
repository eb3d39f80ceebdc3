package rs.lib.mp.script

import app.core2.Callback2

/**
 * Calls its callback when started, then finishes at once.
 */
class CallbackScript(private val callback: Callback2) : Script() {
    override fun doStart() {
        callback.run()
        finish()
    }
}
