/*
 * Builds one street plot in doInit: a house, a lounge bench, a LightSwitch postbox and tappable
 * ground parts. doStart registers a gate, a door location and the bench with welriVex and attaches
 * a BenchSeatBehavior. street is never assigned here, so it must be set before doStart. The gate
 * reads house and street when it is built, and its entry script reads menController, so entry
 * works only after doStart has stored the controller.
 */
package app.landscape.street

import app.render.Vector2
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class StreetArea3(private val welriVex: WelriVex): LandscapePart(null) {
    lateinit var house: SmokeBasketHouse
    lateinit var bench: BenchPart
    lateinit var street: Street
    lateinit var gateLocation: Area3GateLocation
    lateinit var doorLocation: DoorLocation
    lateinit var menController: BenchSeatBehavior

    override fun doInit() {
        val landscapeScale = 245f

        house = SmokeBasketHouse("first_line_house_3", landscapeScale)
        add(house)
        // The house takes this area's visibility once, at init.
        house.visible = visible

        // Positions below are multiplied by vectorScale. For example, with vectorScale 2 the
        // bench's screen x range becomes 1688..1746.
        val vectorScale = vectorScale
        bench = BenchPart("loungePlace", landscapeScale, 2)
        bench.z = 929.0968f * vectorScale
        // The pseudo-z equals the bench's own z.
        bench.setPseudoZ(bench.z)
        bench.seatScreenY = 1106 * vectorScale
        bench.screenXRange = Vector2(844 * vectorScale, 873 * vectorScale)
        add(bench)

        val bush2 = TappableGroundPart("bush2", landscapeScale)
        add(bush2)

        // The postbox is a LightSwitch, unlike the other parts, which are TappableGroundPart.
        val postbox = LightSwitch("postbox", landscapeScale)
        add(postbox)

        val grill = TappableGroundPart("grill", landscapeScale)
        add(grill)

        val pool = TappableGroundPart("pool", landscapeScale)
        add(pool)

        val thuja4 = TappableGroundPart("thuya4", landscapeScale)
        add(thuja4)

        val thuja5 = TappableGroundPart("thuya5", landscapeScale)
        add(thuja5)

        val thuja6 = TappableGroundPart("thuya6", landscapeScale)
        add(thuja6)

        val fence6 = TappableGroundPart("fence6", landscapeScale)
        fence6.setPseudoZ(860f * vectorScale)
        add(fence6)

        val fence7 = TappableGroundPart("fence7", landscapeScale)
        // fence7 gets the larger pseudo-z, while fence6 and fence8 share the smaller one.
        fence7.setPseudoZ(974 * vectorScale)
        add(fence7)

        val fence8 = TappableGroundPart("fence8", landscapeScale)
        fence8.setPseudoZ(860f * vectorScale)
        add(fence8)

        val fence9 = TappableGroundPart("fence9", landscapeScale)
        add(fence9)
    }

    override fun doStart() {
        // The gate is built here, not in doInit, because it reads street.z1 and house.door, and
        // street is only set from outside.
        gateLocation = Area3GateLocation(this, "area3")
        welriVex.addGateLocation(gateLocation)

        doorLocation = DoorLocation(welriVex, house.door, "area3.house.door")
        welriVex.addEntranceLocation(doorLocation)
        welriVex.addBench(bench)

        // attached before it is stored in menController
        val controller = BenchSeatBehavior(street, bench, doorLocation, gateLocation, 860f * vectorScale)
        controller.attach()
        // If attach throws, menController stays unset, and the gate's entry script would then
        // fail.
        menController = controller
    }
}
