/*
 * Spawns a woman walking beside a Carriage actor, only after hour 8.5 and before hour 20, never in
 * winter, with delays from 5000 to 300000. The woman is set up in profile with several features
 * turned off and placed on a random street, either at an entrance or at a random spot. The
 * carriage copies her scale, direction, depth and speed magnitude and is placed a scaled offset
 * from her along x. Her StreetWalkScript drives the pair, and disposing her also disposes the
 * carriage.
 */
package yo.lib.gl.town.street

import kotlin.math.abs
import app.core2.DirectionMath
import app.render.Vector2
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.carriage.Carriage
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.WomanBody

class CarriagesController(welriVex: WelriVex) : AbstractStreetSpawnController(welriVex) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val hour = welriVex.context.moment.localRealHour
        val seasonId = welriVex.context.landscapeInfo().seasonId
        return hour > 8.5 && hour < 20 && seasonId != "winter"
    }

    public override fun doSpawn(fromEntrance: Boolean) {
        val vectorScale = welriVex.vectorScale * 0.35f
        val menController = welriVex.menController

        // Create the man.
        val man = menController.factory.createMan("woman")
        man.profileProjection = true
        man.randomHeight = false
        man.canBeBig = false
        man.canHoldUmbrella = false
        man.canDragUp = false
        (man.manBody as WomanBody).primaryHandBehavior = 2
        man.randomise()

        val street = menController.randomiseStreet()
        val location = (if (fromEntrance) menController.randomiseStreetEntrance(street) else menController.randomiseStreetLocation(
            street
        ))
        man.selectStreetLocation(location)

        val carriage = Carriage(welriVex)
        carriage.randomise()
        // Ties the carriage's lifetime to the woman's; the check stops a carriage that is already
        // disposed from being disposed again.
        man.onDisposed.addEventListener { e: ActorEvent? ->
            if (!carriage.isDisposed) {
                carriage.dispose()
            }
        }

        // Setup the carriage.
        carriage.scale = man.identityScale
        carriage.direction = man.direction
        // Her x speed must be updated before it is copied, so the carriage keeps the same
        // horizontal speed magnitude as she does.
        man.updateXSpeed()
        carriage.vx = abs(man.vx)
        carriage.worldY = man.worldY
        carriage.worldZ = man.worldZ

        // With a host vector scale of 1 and scaleX of 1, the offset is 68 * 0.35 = 23.8.
        val offset = 68 * vectorScale * carriage.scaleX
        carriage.worldX = man.worldX + offset

        // Add the carriage to host.
        welriVex.addActor(carriage)

        // When entering, both actors move back by the offset plus half the carriage width along
        // her direction sign; for example offset 23.8, width 40 and sign +1 move both 43.8 toward
        // smaller x.
        if (fromEntrance) {
            var x = offset + carriage.width / 2 * DirectionMath.directionSign(man.direction)
            man.worldX = man.worldX - x
            carriage.worldX = carriage.worldX - x
        }

        carriage.start()
        val script = StreetWalkScript(man, street)
        // The walk script runs with the woman marked for disposal on exit, and her disposal then
        // disposes the carriage through the listener above.
        man.toDisposeOnExit = true
        man.runScript(script)
    }

    override fun doProvidePopulateCount(): Int {
        // There is a 10% chance of one pair already present at start.
        return if (Math.random().toFloat() < 0.1) 1 else 0
    }

    companion object {
        private val DELAY_RANGE = Vector2(5000f, 300000f)
    }
}
