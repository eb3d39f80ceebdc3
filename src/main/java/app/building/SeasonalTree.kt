/*
 * Tints a tree's display object for the current light and, when enabled and a pot child exists,
 * swaps the tree body for a PumpkinActor on a notable date outside winter. doAttach resolves the
 * body, snow and pot objects first, so the later updates depend on it having run. Season and light
 * changes from the landscape context re-run the matching update. The snowShown flag records
 * whether the actor is in the container, and show or hide runs only when that flag flips.
 * Detaching removes any shown actor.
 */
package app.building

import kotlin.math.PI
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.getChildren
import rs.lib.mp.pixi.setVisible
import seasonal.pumpkin.PumpkinActor
import yo.lib.mp.gl.landscape.core.LandscapePart

class SeasonalTree(name: String) : LandscapePart(name) {
    /**
     * The object that gets tinted and is hidden while the actor is shown; for a container it
     * becomes the child named "body".
     */
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private var pot: DisplayObject? = null
    private val colorTransform = ColorMatrixUtil.newMatrix()
    private var enabled = false
    /**
     * True exactly while an actor is added to the container, which is what lets hideSnowman rely
     * on snowman being set.
     */
    private var snowShown = false
    private var snowman: PumpkinActor? = null

    override fun doAttach() {
        var body: DisplayObject = dob as DisplayObject
        this.body = body
        if (body is DisplayObjectContainer) {
            snow = (container.getChildByNameOrNull("snow"))
            if (snow != null) {
                this.body = container.getChildByName("body")
            }
            // Only a non-empty container yields a pot, so a plain display object never gets the
            // actor.
            if (container.getChildren().size != 0) {
                this.body = container.getChildByName("body")
                pot = (container.getChildByNameOrNull("pot"))
            }
        }
        updateSnowman()
        updateLight()
    }

    override fun doDetach() {
        // Resetting the flag lets a later attach show the actor again if the conditions still
        // hold.
        if (snowShown) {
            hideSnowman()
        }
        snowShown = false
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.season) {
            updateSnowman()
        }
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun setEnabled(v: Boolean) {
        enabled = v
    }

    private fun showSnowman() {
        val dScale = vectorScale
        val actor = PumpkinActor(view)
        // The random factor lies between 0.9 and 1.1, so the scale ends between 0.405 and 0.495.
        actor.scale = ((1 + (Math.random() - 0.5) * 0.1 * 2) * 0.44999999999999996).toFloat()
        actor.worldX = 0f
        actor.worldY = -18 * dScale
        // Random tilt within plus or minus 10 degrees, converted to radians.
        actor.rotation = ((Math.random() - 0.5) * 10 * 2 * PI / 180).toFloat()
        actor.distance = 225f
        container.addChild(actor)
        snowman = actor
        body.setVisible(false)
    }

    private fun hideSnowman() {
        val actor = snowman ?: throw IllegalStateException("Required value was null.")
        container.removeChild(actor)
        actor.dispose()
        snowman = null
        body.setVisible(true)
    }

    private fun updateSnowman() {
        val context = context
        val seasonId = context.getSeasonInfo().seasonId
        val snowmanVisible =
            enabled && pot != null && context.getSeasonInfo().isNotableDate(1) && seasonId != "winter"
        // No change in the decision means nothing to add or remove.
        if (snowmanVisible == snowShown) return
        snowShown = snowmanVisible
        if (snowmanVisible) {
            showSnowman()
        } else {
            hideSnowman()
        }
    }

    private fun updateLight() {
        val context = context
        // Uses distance 225, the same distance given to the actor, so body and pot are tinted
        // alike.
        context.fillColorTransform(colorTransform, 225f)
        body.setColorTransform(colorTransform)
        if (pot != null) {
            pot!!.setColorTransform(colorTransform)
        }
        if (snow != null) {
            setDistanceColorTransform(
                snow!!, 225f, "snow"
            )
        }
    }
}
