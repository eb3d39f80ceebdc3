/*
 * Sends bicycle riders along the streets, only after hour 7 and before midnight, and never in
 * winter, with spawn delays drawn from 5000 to 120000. Each spawn builds a boy or a gentleman at a
 * reduced scale, builds a Bike from the BikeSymbol sprite, puts both on a random street and runs a
 * BikeRideScript that carries them past the far end.
 */
package yo.lib.gl.town.street

import app.render.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import random.RandomUtils
import yo.lib.gl.town.bike.Bike
import yo.lib.gl.town.bike.BikeRideScript
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Man

class BikesController(welriVex: WelriVex) : AbstractStreetSpawnController(welriVex) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val hour = welriVex.context.moment.localRealHour
        val seasonId = welriVex.context.landscapeInfo().seasonId
        // Both bounds are strict, so an hour of 7.0 is refused while 7.5 is allowed.
        return hour > 7 && hour < 24 && seasonId != "winter"
    }

    override fun doSpawn(fromEntrance: Boolean) {
        // choose the rider type
        val gender = if (Math.random() < 0.4) "boy" else "gentleman"

        // create Bike Rider
        val man =
            ClassicCreatureFactory.create(welriVex.creatureContext, gender) as Man
        // The rider is drawn at 0.35 of the host vector scale and cannot be enlarged; a boy, about
        // 40% of riders, gets an age from 5 to 20.
        man.vectorScale = welriVex.vectorScale * 0.35f
        man.canBeBig = false
        if (man is Boy) {
            (man as Boy).age = RandomUtils.randomRange(5f, 20f)
        }
        man.randomise()

        // create bike
        val container = welriVex.actorsSpriteTree.createByKey("BikeSymbol") as DisplayObjectContainer
        var bike = Bike(welriVex.actorsSpriteTree, welriVex.view, man, container)
        bike.build()

        val street = welriVex.menController.randomiseStreet()
        // Direction 2 rides toward x2 and direction 1 toward x1; the target and the entrance point
        // both sit one rider width beyond the street ends.
        man.direction = if (Math.random() < 0.5) 2 else 1
        val rideScript = BikeRideScript(man, bike)
        rideScript.setTargetX(if ((man.direction == 2)) street.x2 + man.width else street.x1 - man.width)
        man.worldZ = street.randomiseZ()
        if (fromEntrance) {
            man.worldX = (if ((man.direction == 2)) (street.x1 - man.width) else (street.x2 + man.width))
        } else {
            man.worldX = street.randomiseX()
        }
        // The speed scales with the rider's size: with a host vector scale of 1 and man.scale of
        // 1, a base of 200 gives 200 * 0.35 / 1000 = 0.07.
        bike.speed =
            RandomUtils.randomRange(140f, 300f) * man.vectorScale / 1000f * man.scale
        welriVex.addActor(man)
        man.runScript(rideScript)
    }

    override fun doProvidePopulateCount(): Int {
        // At start there is a 10% chance of one rider already on the street.
        return if (Math.random() < 0.1) 1 else 0
    }

    companion object {
        private val DELAY_RANGE = Vector2(5000f, 120000f)
    }
}
