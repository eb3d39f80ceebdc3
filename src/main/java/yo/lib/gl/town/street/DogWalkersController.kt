/*
 * Spawns a man walking his dog on a man street, at random delays taken from DELAY_RANGE, only when
 * the local hour is after 6 and before 23. The man walks the street with StreetWalkScript and
 * leaves at its end. The dog starts ahead of him at the same depth, direction and speed, walks
 * with CreatureWalkBehavior past the same end, and exits when that walk finishes.
 */
package yo.lib.gl.town.street

import app.core2.DirectionMath
import app.render.Vector2
import yo.lib.gl.creature.CreatureWalkBehavior
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.ClassicCreatureFactory

/**
 * Now and then a man walks his dog along a man street: the dog goes a little ahead of him, at his
 * depth and pace, and both leave at the far end.
 */
class DogWalkersController(welriVex: WelriVex) : AbstractStreetSpawnController(welriVex) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        if (welriVex.manStreetIndices.isEmpty()) return false
        val hour = welriVex.context.moment.localRealHour
        return hour > 6 && hour < 23
    }

    /**
     * Populating yields one pair about one time in five, otherwise none.
     */
    override fun doProvidePopulateCount(): Int = if (Math.random() < 0.2) 1 else 0

    override fun doSpawn(fromEntrance: Boolean) {
        val street = welriVex.menController.randomiseStreet()
        val man = welriVex.menController.factory.createForType(2)
        man.randomise()
        man.manBody.selectArmature("Profile")
        man.direction = if (Math.random() < 0.5) 2 else 1
        man.worldZ = street.randomiseZ()
        // A man coming from the entrance starts one man width outside the street end he walks
        // from; otherwise he starts at a random x on the street.
        man.worldX = if (fromEntrance) {
            if (man.direction == 2) street.x1 - man.width else street.x2 + man.width
        } else {
            street.randomiseX()
        }
        val dog = ClassicCreatureFactory.create(welriVex.creatureContext, "dog") as Dog
        dog.vectorScale = 0.35f * welriVex.vectorScale
        dog.randomise()
        dog.dogBody.selectArmature("Profile")
        dog.direction = man.direction
        // The direction sign puts the dog 20 scaled units on the side the man walks toward.
        dog.worldX = man.worldX + 20 * welriVex.vectorScale * DirectionMath.getDirectionSign(man.direction)
        dog.worldZ = man.worldZ
        dog.speed = man.speed
        dog.toDisposeOnExit = true
        welriVex.addActor(man)
        welriVex.addActor(dog)
        man.runScript(StreetWalkScript(man, street))
        val dogWalk = CreatureWalkBehavior(dog)
        // The dog's target lies two man widths past the end he heads for, beyond the half width
        // where the man's StreetWalkScript stops.
        dogWalk.targetX = if (man.direction == 2) street.x2 + 2 * man.width else street.x1 - 2 * man.width
        dogWalk.checkTargetOnTick = true
        // exited is called only on a dog that is not yet disposed.
        dogWalk.onFinishSignal.addListener { if (!dog.isDisposed) dog.exited() }
        dog.runScript(dogWalk)
    }

    private companion object {
        val DELAY_RANGE = Vector2(30000f, 240000f)
    }
}
