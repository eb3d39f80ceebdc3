/*
 * Ground part that can be tapped and that tints itself by distance and season. doAttach makes the
 * display object interactive when asked and forwards taps through onTap. doUpdate runs on attach
 * and on season changes. If the container holds a snow child, doUpdate shows that child in winter
 * or always with snowAlways. Otherwise it tints the whole object with either "snow" or the
 * material.
 */
package yo.lib.mp.gl.landscape.parts

import landscape.LandscapeContextDelta
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

open class TappableGroundPart(name: String, distance: Float) : LandscapePart(name) {
    /**
     * Used only when interactive is true, and applied on attach.
     */
    var hitRect: Rectangle? = null
    @JvmField
    var interactive: Boolean = false
    val onTap = EventSignal<DisplayEvent>()
    var material: String = "ground"
    var snowAlways = false
    @JvmField
    var snowInWinter = false

    /**
     * Attached in doAttach and detached in doDetach only if interactive is true, so interactive
     * must not change while the part is attached.
     */
    private val tapListener = TapListener()
    private val handleTap = object:TapListener.TapHandler() {
        override fun handle(e: RsMotionEvent) {
            this@TappableGroundPart.onTap.dispatch(e)
        }
    }

    init {
        super.distance = distance
    }

    override fun doAttach() {
        val dob: DisplayObject = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.isInteractive = interactive
            if (interactive) {
                val hitRect = this.hitRect
                if (hitRect != null) {
                    dob.hitRect = hitRect
                }

                this.tapListener.attach(dob, this.handleTap)
            }
        }

        doUpdate()
    }

    override fun doDetach() {
        if (this.interactive) {
            tapListener.detach()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Other context changes leave the tint as it is.
        if (delta.all || delta.season) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        val material: String = this.material
        // snowInWinter matters only in winter. For example, with snowInWinter set and material
        // "ground", winter gives "snow" and summer gives "ground".
        val snow: Boolean = snowAlways || snowInWinter && context.seasonInfo.seasonId == "winter"
        val gapTransform: String = if (snow) "snow" else material
        val snowMc: DisplayObjectContainer = this.container

        val snowTarget = snowMc.getChildByNameOrNull(
            "snow_mc",
        ) ?: snowMc.getChildByNameOrNull("snow")
        // This branch ignores snowInWinter: the snow child shows in winter or with snowAlways. The
        // body is tinted with the default transform either way.
        if (snowTarget != null) {
            val snowDoll = snowMc.getChildByNameOrNull("body_mc") ?: snowMc.getChildByNameOrNull("body") as DisplayObject

            val snowVisible = context.seasonInfo.seasonId == "winter"
            snowTarget.isVisible = snowAlways || snowVisible

            if (snowAlways || snowVisible) {
                setDistanceColorTransform(snowTarget, distance, "snow")
                setDistanceColorTransform(snowDoll, distance)
                return
            } else {
                setDistanceColorTransform(snowDoll, distance)
            }

            return
        }

        // Without a snow child, the part's whole display object takes the distance tint of the
        // chosen name.
        val dob = this.dob ?: error("Required value was null.")
        val transform: FloatArray = dob.requestColorTransform()

        this.context.applyDistanceColorTransform(transform, this.distance, gapTransform)

        dob.applyColorTransform()
    }
}
