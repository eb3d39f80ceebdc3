/*
 * Tints a ground image with two colour transforms computed by the landscape context, one for the
 * back distance and one for the front distance. The image is either the display object itself or
 * its child named "content". With the winter flag set and the day's season "winter", the
 * transforms are computed for "snow" instead of "ground". Attach and light or full context changes
 * re-run the tinting.
 */
package yo.lib.mp.gl.landscape.parts

import app.core2.logError
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureSprite
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class GroundCover : LandscapePart {
    @JvmField
    var winter = false
    private var mode = 1
    private var frontWidth = 0f
    private var backWidth = 0f

    /**
     * The part's distance is the back width, so the back edge sets where the part sits in depth.
     */
    constructor(name: String, front: Float, back: Float) : super(name) {
        distance = back
        frontWidth = front
        backWidth = back
    }

    /**
     * Logs an error and leaves the tint unchanged when no image sprite can be found.
     */
    private fun update() {
        val image: TextureSprite?
        if (dob !is TextureSprite) {
            image = (dob as DisplayObjectContainer).getChildByNameOrNull("content") as TextureSprite?
        } else {
            if (dob !is TextureSprite) {
                logError("unexpected dob type")
            }
            image = dob as TextureSprite
        }
        if (image == null) {
            logError("dob is not Image, dob=$dob")
            dob?.let { logError("dob name=${it.name}") }
            return
        }
        val p = context.getDay()
        var groundName = "ground"
        if (winter && p.seasonId == "winter") {
            groundName = "snow"
        }
        // One shared array is reused for both passes, so the back values are written to the image
        // before the array is refilled with the front values.
        val cct: FloatArray = PixiStage.getShared().v
        context.computeColorTransform(cct, backWidth, groundName)
        var dstIndex = 1
        var srcIndex = 0
        // In mode 1, slots 0 and 1 take the back tint and slots 2 and 3 take the front tint.
        // Otherwise, slots 0 and 3 take the back tint and slots 1 and 2 take the front tint.
        if (mode == 1) {
            image.setColorTransformAt(srcIndex, cct)
            image.setColorTransformAt(dstIndex, cct)
        } else {
            image.setColorTransformAt(srcIndex, cct)
            dstIndex = 3
            image.setColorTransformAt(dstIndex, cct)
        }
        context.computeColorTransform(cct, frontWidth, groundName)
        if (mode == 1) {
            image.setColorTransformAt(2, cct)
            image.setColorTransformAt(3, cct)
        } else {
            image.setColorTransformAt(1, cct)
            image.setColorTransformAt(2, cct)
        }
    }

    override fun doAttach() {
        // A part without a display object has nothing to tint.
        if (dob == null) {
            return
        }
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            update()
        }
    }

    override fun doDetach() {
    }
}
