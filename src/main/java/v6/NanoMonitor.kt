package v6

import app.core2.nowMillis
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory

/**
 * The debug monitor of the HUD: the frames drawn a second, counted on the stage's renderer and
 * shown once a second while the monitor is on the stage.
 */
class NanoMonitor : LayoutBox() {
    private val label: TextField = TextFieldFactory.createTextField(FontStyle("sans-serif", 14))
    private var frames = 0
    private var countStart = 0L

    private val frameListener = EventListener<Any> {
        frames++
        val now = nowMillis()
        if (now - countStart >= 1000) {
            label.text = "fps " + (frames * 1000 / (now - countStart))
            frames = 0
            countStart = now
        }
    }

    init {
        name = "nano_monitor"
        label.text = "fps"
        addChild(label)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        countStart = nowMillis()
        frames = 0
        requireStage().renderer.onFrameEnd.add(frameListener)
    }

    override fun doStageRemoved() {
        requireStage().renderer.onFrameEnd.remove(frameListener)
        super.doStageRemoved()
    }
}
