/*
 * Dog creature whose constructor gives it a DogBody built from the "dog" armature factory, a
 * numbered "dog-" name and four dog tap sounds at volume factor 0.2. Each tick advances the body
 * animation while it plays and then runs the base tick; a tap plays one of those sounds.
 */
package yo.lib.gl.town.dog

import rs.lib.mp.pixi.DisplayEvent
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

class Dog(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getArmatureFactory("dog")
        name = "dog-" + ourNameCounter
        // The counter is read before it is incremented, so the next dog gets the following number.
        ourNameCounter++
        _body = DogBody(this, factory)
        tapSoundNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        tapVolumeFactor = 0.2f
    }

    val dogBody: DogBody
        get() = this._body as DogBody

    override fun tick(timeDelta: Long) {
        // A disposed dog skips the whole tick, including the base tick.
        if (this.isDisposed) return

        val dragonBoneMovie = _body
        if (dragonBoneMovie.isPlay) {
            dragonBoneMovie.advanceTime(timeDelta)
        }

        super.tick(timeDelta)
    }

    /**
     * Delegates to the body, which chooses a color only if none is set yet.
     */
    fun randomise() {
        dogBody.randomise()
    }

    override fun doTap(e: DisplayEvent) {
        makeTapSound()
    }

    companion object {
        const val ANIMATION_SPEED = 20f
        const val VECTOR_SCALE = 0.35f
    }
}
