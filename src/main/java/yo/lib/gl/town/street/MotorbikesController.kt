package yo.lib.gl.town.street

import app.render.Vector2
import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.motorbike.Motorbike

/**
 * Now and then a motorbike with a rider drives along a car street, in the daytime and out of
 * winter.
 */
class MotorbikesController(welriVex: WelriVex) : AbstractStreetSpawnController(welriVex) {
    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        if (welriVex.carStreetIndices.isEmpty()) return false
        val hour = welriVex.context.moment.localRealHour
        return hour > 7 && hour < 23 && welriVex.context.landscapeInfo().seasonId != "winter"
    }

    override fun doSpawn(fromEntrance: Boolean) {
        val bike = RiderBike(welriVex)
        bike.randomise()
        val driver: Man = welriVex.menController.factory.createMan("gentleman")
        driver.canBeBig = false
        driver.randomise()
        driver.manBody.selectArmature("Bike")
        bike.selectDriver(driver)
        bike.randomiseLocation(fromEntrance)
        bike.start()
    }

    /**
     * A motorbike whose rider sits above the rear wheel.
     */
    private class RiderBike(welriVex: WelriVex) : Motorbike(welriVex, "MotorbikeSymbol") {
        init {
            val scale = welriVex.vectorScale * 0.35f
            myDriverSitPoint = Point3(-10 * scale, -45 * scale)
            myPassengerSitPoint = Point3(-35 * scale, -45 * scale)
        }
    }

    private companion object {
        val DELAY_RANGE = Vector2(20000f, 180000f)
    }
}
