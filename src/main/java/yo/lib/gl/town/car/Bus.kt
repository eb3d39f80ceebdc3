package yo.lib.gl.town.car

import yo.lib.gl.town.street.WelriVex

/**
 * A town bus, single or double-decker; it stops at the points of interest of its lane.
 */
class Bus(welriVex: WelriVex) : Car(welriVex, "BusSymbol") {
    var isDoubleDecker = false
        private set

    init {
        setVectorIdentityWidth(330f)
        wheelRadius = 16f
        addHeadlight(160f, -40f)
    }

    fun setDoubleDecker(value: Boolean) {
        isDoubleDecker = value
    }

    override fun doStageAddedBeforeLight() {
        if (color1 == -1) color1 = if (isDoubleDecker) 0xC83028 else 0xE0B030
        honkSoundNames = arrayOf("honk-chrysler")
        container.getChildByNameOrNull("upperDeck")?.isVisible = isDoubleDecker
    }
}
