/*
 * Sets up a wider Car variant with the same police switch as the smaller model. A police car gets
 * a fixed body colour and a flasher colour chosen by direction. It also gets a beacon at a fixed
 * 2× scale, whose colour switches between the named flasher colours in the dark and lighter tints
 * otherwise. A non-police car takes a random colour from COLORS.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.WelriVex

class FordCrown(welriVex: WelriVex) : Car(welriVex, "FordCrownSymbol") {
    @JvmField
    var police: Boolean = false

    init {
        setVectorIdentityWidth(194f)
        addHeadlight(90f, -26f)
    }

    override var direction: Int
        get() = super.direction
        set(d) {
            if (direction == d) return
            super.direction = d
            if (police) {
                updatePoliceLogoDirection()
            }
        }

    private fun updatePoliceLogoDirection() {
        val logo = container.getChildByName("policeLogo")
        logo.isVisible = police
        if (!police) return
        logo.scaleX = if (direction == 2) 1f else -1f
    }


    override fun doRemoved() {
        // Disposes the beacon on removal; a new one is built on the next stage add.
        beaconLight?.dispose()
        beaconLight = null
        super.doRemoved()
    }

    override fun doStageAddedBeforeLight() {
        val landscape = welriVex.actorsSpriteTree
        val scale = landscapeVectorScale * Car.SYMBOL_SCALE
        if (police) {
            // flasherColor is chosen once, from the direction at staging: blue for direction 1,
            // red otherwise; the direction setter does not update it.
            color1 = 0xffffff
            flasherColor = if (direction == 1) Car.BLUE_FLASHER_COLOR else Car.RED_FLASHER_COLOR
        } else {
            color1 = RandomUtils.pick(COLORS)
        }
        honkSoundNames = CarSound.CUTE
        updatePoliceLogoDirection()

        if (police) {
            // Built with createByKey; its scale is a fixed 2, and only ray length, angle delta and
            // offset follow landscapeVectorScale × SYMBOL_SCALE.
            val beacon = beaconLight ?: BeaconLight(landscape.createByKey("BeaconLight_Lamp") as Sprite, landscape.createByKey("BeaconLight_Ray") as Sprite)
            beaconLight = beacon
            container.addChild(beacon)
            beacon.name = "beaconLight_mc"
            beacon.scaleX = 2f
            beacon.scaleY = 2f
            beacon.setRayLength(150 * scale)
            beacon.setAngleDelta(20f * scale)

            beacon.x = -9 * scale
            beacon.y = -59 * scale
        }
    }

    override fun doTapSound() {
        if (!police) {
            super.doTapSound()
            return
        }
        if (state == 1) {
            honk("police_radio")
        } else {
            honk("police_siren")
        }
    }

    override fun doUpdateLight() {
        // Flasher visibility is set before super.doUpdateLight, so the base tinting of the flasher
        // body and lamp only runs for police cars.
        val flasherC = container.getChildByName("flasher")
        flasherC.isVisible = police
        super.doUpdateLight()
        val isDark = isDark

        var lightColor: Int
        // Beacon colour follows direction like flasherColor, using the named flasher colours when
        // dark and lighter tints otherwise.
        if (direction == 1) {
            lightColor = if (isDark) Car.BLUE_FLASHER_COLOR else 0xA8D0FD
        } else {
            lightColor = if (isDark) Car.RED_FLASHER_COLOR else 0xFDAAA8
        }

        val beaconLight = beaconLight
        if (beaconLight != null) {
            beaconLight.setColorLight(lightColor)
        }

        val policeStripe = container.getChildByNameOrNull("policeStripe")
        policeStripe?.let {
            it.isVisible = police
            it.setColorTransform(light)
        }

        val policeLogo = container.getChildByNameOrNull("policeLogo")
        policeLogo?.let {
            it.isVisible = police
            it.setColorTransform(light)
        }

        // Runs last, so the beacon's ctv is refreshed from airLight after setColorLight.
        updateBeaconLight()
    }

    companion object {
        /**
         * Body colours picked at random for non-police cars when staged.
         */
        val COLORS = intArrayOf(0x303030, 0x888888, 0xEEEEEE, 0x552726, 0x21324E, 0xB29987)
    }
}
