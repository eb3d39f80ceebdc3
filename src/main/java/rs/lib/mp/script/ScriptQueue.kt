package rs.lib.mp.script

import rs.lib.mp.event.EventListener

/**
 * Runs its scripts one after another, each as the sub-script; finishes after the last one, and
 * stops when one of them is cancelled.
 */
class ScriptQueue : Script() {
    private val scripts = ArrayList<Script>()
    private var index = -1

    private val onItemFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            value.script.onFinishSignal.removeListener(this)
            if (!isRunning) return
            if (value.script.isCancelled) {
                cancel()
                return
            }
            runNext()
        }
    }

    fun add(script: Script) {
        scripts.add(script)
    }

    fun size(): Int = scripts.size

    private fun runNext() {
        index++
        if (index >= scripts.size) {
            finish()
            return
        }
        val s = scripts[index]
        s.onFinishSignal.addListener(onItemFinish)
        runSubScript(s)
    }

    override fun doStart() {
        index = -1
        runNext()
    }
}
