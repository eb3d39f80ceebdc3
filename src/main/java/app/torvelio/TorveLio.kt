/*
 * A landscape part that labels its container with the location title, and adds a garland part at
 * construction. On attach it finds the "body" child and an optional "snow" child, creates a text
 * field and lays out the title. A full context change redoes the layout, while a light-only change
 * just recolors. Layout splits the title into at most two lines, shrinks the font for wider text
 * and centers the label at (40, 43) in vectorScale units.
 */
package app.torvelio

import parts.GarlandPart
import text2.TextField
import text2.TextFieldFactory
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY

class TorveLio : LandscapePart("torveLio") {
    private lateinit var txt: TextField
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    /**
     * A single matrix reused for every color lookup in updateLight.
     */
    private val lightTransform = ColorMatrixUtil.create()

    init {
        add(GarlandPart("garland").apply {
            distance = 1200f
            setRow(4)
            phaseStep = 0.5f
        })
    }

    /**
     * Throws through requireInfo if the location has no info. A null title becomes an empty label.
     */
    private fun update() {
        val info = context.location.requireInfo()
        val s = info.formatTitle() ?: ""
        txt.text = s
        val fontSize = txt.style.size
        // Scales the text to a 12-unit height; for example style size 24 with vectorScale 2 gives
        // 1.
        var fontScale = vectorScale * 12 / fontSize
        txt.text = s
        txt.setScaleX(fontScale)
        txt.setScaleY(fontScale)
        val sW = (txt.width * fontScale).toInt()
        // Split the title into at most two lines
        val lines = ArrayList<String>()
        var w = 0
        // Splits at the first space. Otherwise it splits after the first hyphen, so "Saint-Malo"
        // becomes "Saint-" and "Malo".
        var i = s.indexOf(" ")
        if (i != -1) {
            lines.add(s.substring(0, i))
            lines.add(s.substring(i + 1))
        } else {
            i = s.indexOf("-")
            if (i != -1) {
                lines.add(s.substring(0, i + 1))
                lines.add(s.substring(i + 1))
            } else {
                // A title with no separator that is wider than 62 units is halved by character
                // count; for example 9 characters split 4/5.
                if (sW > 62 * vectorScale) {
                    val m = (s.length / 2f).toInt()
                    lines.add(s.substring(0, m))
                    lines.add(s.substring(m))
                } else {
                    lines.add(s)
                }
            }
        }
        var wrapped = ""
        // Measures each line at the current scale, so w ends up as the widest line's width.
        for (k in lines.indices) {
            if (k != 0) {
                wrapped += "\n"
            }
            val line = lines[k]
            txt.text = line
            val sWt = (txt.width * fontScale).toInt()
            if (sWt > w) {
                w = sWt
            }
            wrapped += line
        }
        val w2 = w.toFloat()
        // Wider labels get a smaller font
        var targetFontSize = 14
        // Checks run from narrow to wide and later matches win; a 55-unit width gives 10.
        if (w2 > 36 * vectorScale) {
            targetFontSize = 12
        }
        if (w2 > 50 * vectorScale) {
            targetFontSize = 10
        }
        // Widths above 120 get the smallest size 4; widths above 60 get 8.
        if (w2 > 120 * vectorScale) {
            targetFontSize = 4
        } else if (w2 > 60 * vectorScale) {
            targetFontSize = 8
        }
        // Target 14 leaves the scale unchanged, while target 10 multiplies it by 10/14.
        fontScale = (fontScale * targetFontSize / 14)
        txt.setScaleX(fontScale)
        txt.setScaleY(fontScale)
        val x = 40 * vectorScale
        val y = 43 * vectorScale
        txt.text = wrapped
        // Subtracts half the scaled size so the wrapped text centers on (x, y).
        txt.setX(x - txt.width * fontScale / 2)
        txt.setY(y - txt.height * fontScale / 2)
        updateLight()
    }

    /**
     * The body and the label get the light at distance 1200. The label is first set to color 0,
     * has the light concatenated and is drawn at 0.4 alpha. Snow, when present, uses the "snow"
     * variant.
     */
    private fun updateLight() {
        context.findColorTransform(lightTransform, 1200f)
        body.setColorTransform(lightTransform)
        context.findColorTransform(lightTransform, 1200f)
        val t = txt.requestColorTransform()
        ColorMatrixUtil.setColor(t, 0)
        ColorMatrixUtil.concat(t, lightTransform)
        txt.applyColorTransform()
        txt.alpha = 0.4f
        if (snow != null) {
            context.findColorTransform(lightTransform, 1200f, "snow")
            snow!!.setColorTransform(lightTransform)
        }
    }

    /**
     * The container must have a "body" child, while "snow" may be absent.
     */
    override fun doAttach() {
        body = container.getChildByName("body")
        snow = container.getChildByNameOrNull("snow")
        txt = TextFieldFactory.createTextField(context.stage.sceneTracker.theme.textStyle)
        txt.name = "label"
        txt.multColor = 0x0
        txt.renderQuality = 2
        container.addChild(txt)
        update()
    }

    /**
     * Light-only deltas skip the text relayout.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
            return
        }
        if (delta.light) {
            updateLight()
        }
    }

    /**
     * Only the label is removed here; each attach creates a fresh one.
     */
    override fun doDetach() {
        container.removeChild(txt)
    }

    companion object
}
