/*
 * Builds a water surface from a flat color sheet, a reflection box and up to two wave sheets added
 * above them. A wave sheet handed to either setter picks up the box's current content visibility
 * and play state, and doContentVisible and doContentPlay forward later changes to both. doLayout
 * stretches the color sheet and reflection over the box and sets both wave sheets' y to the bottom
 * edge.
 */
package yo.lib.gl.effects.water.animated

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.setColor

class AnimatedWater : LayoutBox() {
    val colorSheet = ColorSheet()
    var reflection: LayoutBox
        private set

    /**
     * Replacing this sheet removes and disposes the previous one, while moonWaveSheet below only
     * detaches its previous value and leaves disposal to the caller.
     */
    var waveSheet: WaveSheet? = null
        set(value) {
            if (field == value) return
            field?.let {
                removeChild(it)
                it.dispose()
            }
            field = value
            if (value == null) return
            value.isEnabled = isContentVisible
            value.play = isContentPlay
            addChild(value)
            invalidate()
        }

    var moonWaveSheet: WaveSheet? = null
        set(value) {
            if (field == value) return
            field?.let { previous ->
                if (previous.parent == this) removeChild(previous)
            }
            field = value
            if (value == null) return
            addChild(value)
            value.isEnabled = isContentVisible
            value.play = isContentPlay
        }

    init {
        colorSheet.setColor(0x7da8)
        colorSheet.name = "sheet_mc"
        addChild(colorSheet)
        reflection = LayoutBox()
        addChild(reflection)
    }

    fun addClipToReflection(dob: DisplayObject) {
        // Maps the clip's origin through global space into this box's coordinates, so the clip
        // keeps its screen position after it moves into reflection.
        val position = globalToLocal(dob.localToGlobal(Point3(0f, 0f)))
        dob.x = position.x
        dob.y = position.y
        reflection.addChild(dob)
    }

    override fun doContentPlay(value: Boolean) {
        waveSheet?.play = value
        moonWaveSheet?.play = value
    }

    override fun doContentVisible(value: Boolean) {
        waveSheet?.isEnabled = value
        moonWaveSheet?.isEnabled = value
    }

    override fun doDispose() {
        waveSheet?.let { sheet ->
            if (!sheet.isDisposed) {
                sheet.dispose()
                waveSheet = null
            }
        }
        moonWaveSheet?.let { sheet ->
            if (!sheet.isDisposed) {
                sheet.dispose()
            }
            moonWaveSheet = null
        }
        super.doDispose()
    }

    override fun doLayout() {
        colorSheet.setSize(width, height)
        reflection.setBounds(0f, 0f, width, height)
        waveSheet?.y = height
        moonWaveSheet?.y = height
    }
}
