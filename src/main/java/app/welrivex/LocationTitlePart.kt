/*
 * Shows the location title as gray text on a tappable ground part. doAttach creates and scales the
 * text field from the theme's text style, and doDetach removes it. doUpdate sets the text, centers
 * it and tints its color with the light for the part's distance. Because myTxt is lateinit,
 * doUpdate needs doAttach to have run first.
 */
package app.welrivex

import text2.TextField
import text2.TextFieldFactory
import rs.lib.mp.color.ColorMatrixUtil
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import landscape.LandscapeContextDelta

class LocationTitlePart(path: String, scale: Float) : TappableGroundPart(path, scale) {

    private lateinit var myTxt: TextField

    private var myTint: FloatArray = ColorMatrixUtil.create()
    private var textScale = 1f

    init {
        this.material = "light"
    }

    override fun doAttach() {
        val fontStyle = context.stage.sceneTracker.theme.textStyle
        myTxt = TextFieldFactory.createTextField(fontStyle)
        // Scales the font to 14 vector units. For example, with vectorScale 2 and font size 28,
        // textScale is 1.
        textScale = 14* vectorScale/fontStyle.size
        myTxt.scaleX = textScale
        myTxt.scaleY = textScale
        myTxt.renderQuality = 4
        // Divided by textScale, so the spacing comes out at 1.5 vector units once the field is
        // scaled.
        myTxt.letterSpacing = 1.5f * vectorScale / textScale
        myTxt.color = 0x777777
        container.addChild(myTxt)
        super.doAttach()
    }

    override fun doDetach() {
        container.removeChild(myTxt)
        super.doDetach()
    }

    override fun doUpdate() {
        super.doUpdate()
        val info = context.location.info
        // A null info shows "?".
        var text = info?.formatTitle() ?: "?"
        myTxt.text = text
        // Centers the text on x = 100.75 vector units, the midpoint of 110 and 91.5, and on y =
        // 9.475 vector units.
        myTxt.x = (vectorScale * (110 + 91.5f) / 2) - myTxt.width * textScale / 2
        myTxt.y = (vectorScale * 18.95f / 2) - myTxt.height * textScale / 2
        // The transform starts from plain 0x777777 and is then concatenated with the light tint
        // for this distance.
        val tf = myTxt.requestColorTransform()
        ColorMatrixUtil.setColor(tf, 0x777777)
        context.computeColorTransform(myTint, distance, "light")
        ColorMatrixUtil.concat(tf, myTint)
        myTxt.setColorTransform(tf)

    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
    }
}
