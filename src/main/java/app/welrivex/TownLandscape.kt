/*
 * Assembles a town landscape. init adds a barrel ground part, seven houses, a terminal and a
 * tower, each built with 170f, in a fixed order and marks each one visible. Houses one to five and
 * the terminal are reachable through getters. Houses six and seven and the tower sit in private
 * fields with no accessor. doAttach and doStart only call super.
 */
package app.welrivex

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class TownLandscape(welriVex: WelriVex, street: Street) : LandscapePart() {
    private val welriVex: WelriVex
    private val street: Street
    private val houseOne: HouseOnePart
    private val houseTwo: HouseTwoPart
    private val houseThree: HouseThreePart
    private val terminal: Terminal
    private val houseFour: HouseFourPart
    private val houseFive: HouseFivePart
    private val houseSix: HouseSixPart
    private val tower: Tower
    private val houseSeven: HouseSevenPart

    init {
        this.welriVex = welriVex
        this.street = street
        // The barrel is added without a field, so nothing here keeps a reference to it.
        add(TappableGroundPart("barrel", 170f))
        houseOne = HouseOnePart("house1", 170f)
        add(houseOne)
        houseOne.visible = true
        houseTwo = HouseTwoPart("house2", 170f)
        add(houseTwo)
        houseTwo.visible = true
        houseThree = HouseThreePart("house3", 170f)
        add(houseThree)
        houseThree.visible = true
        terminal = Terminal("terminal", 170f)
        add(terminal)
        terminal.visible = true
        houseFour = HouseFourPart("house4", 170f)
        add(houseFour)
        houseFour.visible = true
        houseFive = HouseFivePart("house5", 170f)
        add(houseFive)
        houseFive.visible = true
        houseSix = HouseSixPart("house6", 170f)
        add(houseSix)
        houseSix.visible = true
        tower = Tower("tower", 170f)
        add(tower)
        tower.visible = true
        houseSeven = HouseSevenPart("house7", 170f)
        add(houseSeven)
        houseSeven.visible = true
    }

    /**
     * The getters return the instances made in init, so every call yields the same object.
     */
    fun getHouseOne(): HouseOnePart {
        return houseOne
    }

    fun getHouseTwo(): HouseTwoPart {
        return houseTwo
    }

    fun getHouseThree(): HouseThreePart {
        return houseThree
    }

    fun getHouseFour(): HouseFourPart {
        return houseFour
    }

    fun getHouseFive(): HouseFivePart {
        return houseFive
    }

    fun getTerminal(): Terminal {
        return terminal
    }

    override fun doAttach() {
        super.doAttach()
    }

    override fun doStart() {
        super.doStart()
    }
}
