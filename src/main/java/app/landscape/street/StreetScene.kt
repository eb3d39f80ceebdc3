/*
 * Assembles a street scene at distance 245 from six child parts, added in a fixed order from sky
 * to fence. The two street-area parts receive the shared welriVex and street, and every child is
 * made visible right after it is added.
 */
package app.landscape.street

import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.LandscapePart

class StreetScene(welriVex: WelriVex, street: Street) : LandscapePart() {
    companion object {
    }

    val bushPart: BushPart
    lateinit var benchRowPart: StreetArea3
    val fencePart: NativeRepository
    val houseRowPart: StreetArea2
    val skyPart: SkyPart
    val treePart: Mesh

    init {
        distance = 245f

        skyPart = SkyPart()
        add(skyPart)
        skyPart.visible = true

        // Each street area gets the street right after construction, before it is added.
        houseRowPart = StreetArea2(welriVex)
        houseRowPart.street = street
        add(houseRowPart)
        houseRowPart.visible = true

        bushPart = BushPart()
        add(bushPart)
        bushPart.visible = true

        treePart = Mesh()
        add(treePart)
        treePart.visible = true

        benchRowPart = StreetArea3(welriVex)
        benchRowPart.street = street
        add(benchRowPart)
        benchRowPart.visible = true

        fencePart = NativeRepository()
        add(fencePart)
        fencePart.visible = true
    }
}
