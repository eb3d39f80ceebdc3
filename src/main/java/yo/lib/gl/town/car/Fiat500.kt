/*
 * Sets up a small Car variant with a fixed identity width and one headlight, which turns into a
 * police car when police is set. A police car gets a fixed body colour, a beacon light built when
 * it joins the stage, a direction-mirrored logo, a stripe and a flasher, and it plays radio or
 * siren sounds on tap.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.WelriVex

class Fiat500(welriVex: WelriVex) : Car(welriVex, "Fiat500Symbol") {
    var police: Boolean = false
        set(police) {
            field = police
        }

    init {
        setVectorIdentityWidth(130f)
        addHeadlight(63f, -25f)
    }

    override var direction: Int
        get() = super.direction
        set(d) {
            // Returns early when the direction is unchanged; the logo is only re-mirrored for
            // police cars.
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
        // Mirrors the logo with scaleX so it reads the same way in both directions: 1 for
        // direction 2, −1 otherwise.
        logo.scaleX = if (direction == 2) 1f else -1f
    }


    override fun doRemoved() {
        var beacon = beaconLight
        // Disposes the beacon at most once; a new one is built from the sprite tree on the next
        // stage add.
        if (beacon != null && !beacon.isDisposed) {
            beacon.dispose()
            beaconLight = null
        }
        super.doRemoved()
    }

    override fun doStageAddedBeforeLight() {
        // A colour already set before staging is kept; only -1 gets the police colour or a random
        // CarColor.BUG pick.
        if (color1 == -1) {
            color1 = if (police) 0x294A82 else RandomUtils.pick(CarColor.BUG)
        }
        honkSoundNames = CarSound.CUTE
        updatePoliceLogoDirection()
        val landscape = welriVex.actorsSpriteTree
        val scale = landscapeVectorScale * Car.SYMBOL_SCALE
        if (police) {
            // Reuses an existing beacon, otherwise builds one from the lamp and ray sprites; size,
            // ray length and offset all follow landscapeVectorScale × SYMBOL_SCALE.
            val beacon = beaconLight ?: BeaconLight(landscape.requireDisplayObject("BeaconLight_Lamp") as Sprite, landscape.requireDisplayObject("BeaconLight_Ray") as Sprite)
            beaconLight = beacon
            container.addChild(beacon)
            beacon.name = "beaconLight_mc"
            beacon.setVectorScale(scale)
            beacon.setRayLength(150 * scale)
            beacon.setAngleDelta(20f)

            beacon.x = -5 * scale
            beacon.y = -65 * scale
        }
    }

    override fun doTapSound() {
        if (!police) {
            super.doTapSound()
            return
        }
        // A police car plays the radio while stopped (state 1) and the siren while driving.
        if (state == 1) {
            honk("police_radio")
        } else {
            honk("police_siren")
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        val flasher = container.getChildByNameOrNull("flasher")
        // Police parts are hidden on non-police cars and tinted with light on every light pass.
        flasher?.let {
            it.isVisible = police
            it.setColorTransform(light)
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
    }
}
