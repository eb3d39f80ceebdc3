/*
 * Tests Script: ticks count only while the script is playing, and the finish signal and callback
 * each fire once. A cancel reaches the running sub-script, and the callback of a replaced
 * sub-script is not run.
 */
package rs.lib.mp.script

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.event.EventListener

class ScriptTest {
    private class Counter : Script() {
        var ticks = 0L
        override fun doTick(delta: Long) {
            ticks += delta
            if (ticks >= 30) finish()
        }
    }

    @Test
    fun scriptTicksWhilePlayingAndFinishesOnce() {
        val s = Counter()
        val finished = ArrayList<Boolean>()
        s.onFinishSignal.addListener(EventListener { e -> finished.add((e as Script.Result).script.isCancelled) })
        var callbacks = 0
        s.onFinishCallback = Script.FinishCallback { callbacks++ }

        s.start()
        s.tick(10)
        s.setPlay(false)
        s.tick(10)
        assertEquals(10L, s.ticks)
        s.setPlay(true)
        s.tick(25)
        s.tick(10)
        s.cancel()

        // Worked: 10 before the pause, then 25 more make 35, which passes 30 and finishes the
        // counter; the last tick and the cancel change nothing, and the signal reports it as not
        // cancelled.
        assertEquals(35L, s.ticks)
        assertFalse(s.isRunning)
        assertEquals(listOf(false), finished)
        assertEquals(1, callbacks)
    }

    @Test
    fun cancelEndsTheSubScriptToo() {
        val parent = Script()
        val sub = Counter()
        parent.start()
        parent.setPlay(false)
        // A sub-script run while the parent is paused starts out paused too.
        parent.runSubScript(sub)
        assertFalse(sub.isPlay)
        parent.setPlay(true)
        parent.tick(5)
        // The parent's tick of 5 is passed down to the playing sub-script.
        assertEquals(5L, sub.ticks)

        parent.cancel()
        assertTrue(parent.isCancelled)
        assertTrue(sub.isCancelled)
        assertFalse(sub.isRunning)
    }

    /**
     * A horse's roam picks its next action when an action ends; a rest that replaces the action
     * cancels it, and that cancel picks nothing, so no action runs beside the rest unreached.
     */
    @Test
    fun aReplacedSubScriptsCallbackIsNotHeard() {
        val parent = Script()
        val next = Script()
        parent.start()
        parent.runSubScript(Script(), Script.Callback { parent.runSubScript(next) })
        val rest = Script()
        parent.runSubScript(rest)

        assertFalse(next.isStarted)
        assertTrue(parent.subScript === rest)
    }
}
