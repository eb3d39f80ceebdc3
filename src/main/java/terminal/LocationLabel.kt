/*
 * Landscape part that shows the location title as a text field; the field is created on attach and
 * repositioned whenever the location changes.
 */
package terminal

import landscape.LandscapeContextDelta
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.gl.landscape.core.LandscapePart

class LocationLabel : LandscapePart() {
    private lateinit var txt: TextField

    /**
     * Centres the text on x = 403 and puts its bottom edge at y = 70, both in vector units. With
     * vectorScale 2, width 100 and scaleX 0.5, x = 806 - 25 = 781. A null title shows as empty
     * text.
     */
    private fun update() {
        if (!isAttached) return
        val info = context.location.requireInfo()
        val name = info.formatTitle()
        txt.text = name ?: ""
        txt.x = 403 * vectorScale - txt.width * txt.scaleX / 2
        txt.y = 70 * vectorScale - txt.height * txt.scaleY
        updateLight()
    }

    override fun doAttach() {
        val landscapeTextStyle = context.stage.sceneTracker.theme.textStyle
        txt = TextFieldFactory.createTextField(landscapeTextStyle)
        txt.name = "label_mc"
        // Scales the style's font so the text renders at 18 vector units; a style size of 36 at
        // vectorScale 1 gives a scale of 0.5.
        val scale = 18 * vectorScale / landscapeTextStyle.size
        txt.renderQuality = 2
        txt.scaleX = scale
        txt.scaleY = scale
        container.addChild(txt)
        update()
    }

    override fun doDispose() {
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Only the initial context or a location change lays the text out again; other changes at
        // most refresh lighting.
        if (!delta.initial && delta.momentDelta?.location == null) {
            if (delta.lightUpdate) updateLight()
            return
        }
        update()
    }

    private fun updateLight() {
    }
}
