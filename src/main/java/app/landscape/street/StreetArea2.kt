/*
 * Builds one street plot, with a house, bench, fences and shadow, in doInit. doStart then
 * registers a gate, a door location and the bench with welriVex and attaches a BenchSeatBehavior.
 * street is never assigned here, so it must be set before doStart. The gate reads house and street
 * when it is built, and its entry script reads menController.
 */
package app.landscape.street

import app.render.Vector2
import yo.lib.gl.stage.landscape.parts.ShadowPart
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class StreetArea2(private val welriVex: WelriVex): LandscapePart(null) {
    lateinit var house: GarlandAtticHouse
    lateinit var bench: BenchPart
    lateinit var street: Street
    lateinit var gateLocation: Area2GateLocation
    lateinit var doorLocation: DoorLocation
    lateinit var menController: BenchSeatBehavior

    override fun doInit() {
        // All positions below are multiplied by vectorScale. For example, with vectorScale 2 the
        // bench's screen x range becomes 340..380.
        val vectorScale = vectorScale
        val landscapeScale = 245f

        house = GarlandAtticHouse("first_line_house_2", landscapeScale)
        add(house)
        // The house takes this area's visibility once, at init.
        house.visible = visible

        bench = BenchPart("bench1", landscapeScale, 2)
        bench.z = 930.0968f * vectorScale
        // The pseudo-z equals the bench's own z.
        bench.setPseudoZ(bench.z)
        bench.seatScreenY = 1101 * vectorScale
        bench.screenXRange = Vector2(170 * vectorScale, 190 * vectorScale)
        add(bench)

        val fence2 = TappableGroundPart("fence2", landscapeScale)
        fence2.setPseudoZ(860f * vectorScale)
        add(fence2)

        val fence3 = TappableGroundPart("fence3", landscapeScale)
        fence3.setPseudoZ(860f * vectorScale)
        add(fence3)

        val fence4 = TappableGroundPart("fence4", landscapeScale)
        fence4.setPseudoZ(974 * vectorScale)
        add(fence4)

        val fence5 = TappableGroundPart("fence5", landscapeScale)
        // fence5 is the only part here without a pseudo-z.
        add(fence5)

        val shadow = ShadowPart("shadow", landscapeScale)
        shadow.setPseudoZ(852f * vectorScale)
        add(shadow)
    }

    override fun doStart() {
        // The gate is built here, not in doInit, because it reads street.z1 and house.door, and
        // street is only set from outside.
        gateLocation = Area2GateLocation(this, "area2")
        welriVex.addGateLocation(gateLocation)

        doorLocation = DoorLocation(welriVex, house.door, "area2.house.door")
        welriVex.addEntranceLocation(doorLocation)
        welriVex.addBench(bench)

        // The final argument uses the same value as the fence2 and fence3 pseudo-z.
        menController = BenchSeatBehavior(this@StreetArea2.street, bench, doorLocation, gateLocation, 860f * vectorScale)
        menController.attach()
    }
}
