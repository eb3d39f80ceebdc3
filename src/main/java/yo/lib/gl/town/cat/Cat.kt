/*
 * Creates a street cat named from a shared counter, with a CatBody built from the "cat" armature
 * factory and a tap sound. A tap plays the sound and forwards to the running CatBrowseScript, or
 * logs an error if another script runs. A tick advances the body animation only while it plays,
 * then runs the base tick; after disposal it does nothing.
 */
package yo.lib.gl.town.cat

import app.render.Vector2
import app.core2.logError
import rs.lib.mp.pixi.DisplayEvent
import yo.lib.gl.creature.CreatureActor
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

class Cat(context: StreetCreatureContext) : StreetCreature(context) {
    init {
        // The counter is shared across creatures, so each cat gets a distinct numbered name.
        this.name = "cat-${CreatureActor.ourNameCounter}"
        CreatureActor.ourNameCounter++
        val armatureFactoryCollection = context.armatureFactoryCollection
        val armatureFactory = armatureFactoryCollection.getArmatureFactory("cat")
        this._body = CatBody(this, armatureFactory)

        this.tapSoundNames = arrayOf("cat-01")
    }

    override fun doTap(e: DisplayEvent) {
        makeTapSound()
        val script = this.script
        if (script is CatBrowseScript) {
            script.tapped()
        } else logError("Cat.onMouseDown() Not a browse script")
    }

    override fun tick(delta: Long) {
        if (this.isDisposed) return
        if (this._body.isPlay) {
            this._body.advanceTime(delta)
        }
        super.tick(delta)
    }

    val catBody: CatBody
        get() = this._body as CatBody

    fun randomise() {
        this.catBody.randomise()
    }

    companion object {
        /**
         * x and y are the minimum and maximum speed; CatBrowseScript multiplies both by the
         * creature's vectorScale, so with scale 0.5 the range becomes 0.01 to 0.06.
         */
        @JvmField
        val SPEED_RANGE = Vector2(0.02f, 0.12f)
        const val ACCELERATION = 0.0002f
        const val REGULAR_SPEED = 0.04f
        const val ANIMATION_SPEED = 20f
        const val VECTOR_SCALE = 0.5f
    }
}
