/*
 * Shows three pumpkins in front of the first house while the day reports notable date 1, and
 * removes them otherwise. wasNotableDate holds the last state, and updatePumpkins acts only when
 * that state changes, so repeated day changes never add a second set. Updates run on attach and on
 * context changes flagged all or day. Detach disposes the pumpkins and clears the flag, so the
 * next attach adds them again.
 */
package app.welrivex

import random.RandomUtils
import java.util.ArrayList
import kotlin.math.PI
import seasonal.pumpkin.PumpkinActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

class PumpkinDecor : LandscapePart() {
    private var wasNotableDate = false
    private val pumpkins = ArrayList<PumpkinActor>()

    private fun addPumpkins() {
        val landscape = view.landscape as StreetLandscape
        val houseOne = landscape.houseLine.getHouseOne()
        // Throws IllegalStateException if the street has no first house.
        checkNotNull(houseOne)
        // All three pumpkins share this depth, 790 vector units.
        val houseWorldZ = vectorScale * 790
        var pumpkin = createPumpkin()
        pumpkin.worldZ = houseWorldZ
        pumpkin.setScreenX(283.45f * vectorScale)
        pumpkin.setScreenY(1161.35f * vectorScale)
        // A random angle from -10 to 10 degrees becomes radians; 10 degrees gives about 0.1745.
        pumpkin.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        pumpkin.scale = 0.6f
        addPumpkin(pumpkin)

        pumpkin = createPumpkin()
        pumpkin.worldZ = houseWorldZ
        pumpkin.setScreenX(712.6f * vectorScale)
        pumpkin.setScreenY(1161.35f * vectorScale)
        pumpkin.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        pumpkin.scale = 0.6f
        addPumpkin(pumpkin)

        pumpkin = createPumpkin()
        pumpkin.worldZ = houseWorldZ
        pumpkin.setScreenX(849.25f * vectorScale)
        pumpkin.setScreenY(1135.4f * vectorScale)
        pumpkin.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        pumpkin.scale = 0.4f
        addPumpkin(pumpkin)
    }

    private fun addPumpkin(pumpkin: PumpkinActor) {
        container.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun createPumpkin(): PumpkinActor {
        val pumpkin = PumpkinActor(view)
        pumpkin.setZOrderUpdateEnabled(true)
        return pumpkin
    }

    /**
     * Disposes each actor, then empties the list so the next add starts fresh.
     */
    private fun removePumpkins() {
        val n = pumpkins.size
        for (i in 0 until n) {
            val pumpkin = pumpkins[i]
            pumpkin.dispose()
        }
        pumpkins.clear()
    }

    private fun updatePumpkins() {
        val isNotableDate = landscape.context.day.isNotableDate(1)
        // No change in state means nothing to do, which keeps adds and removes paired.
        if (wasNotableDate == isNotableDate) return
        wasNotableDate = isNotableDate

        if (isNotableDate) {
            addPumpkins()
            return
        }

        removePumpkins()
    }

    override fun doDetach() {
        if (wasNotableDate) {
            wasNotableDate = false
            removePumpkins()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Other context changes cannot change the day, so they are ignored.
        if (!delta.all && !delta.day) return
        updatePumpkins()
    }

    override fun doAttach() {
        updatePumpkins()
    }


}
