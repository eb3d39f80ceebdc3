/*
 * Sets up an ambulance car: its size, wheel radius and headlight in the constructor, then, when
 * added to the stage, its body colour, horn sounds and a beacon made from two sprites of the
 * actors' sprite tree. The beacon is kept in beaconLight, disposed and cleared on removal, and its
 * light colour is switched by darkness on each light update.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.WelriVex

/**
 * A white ambulance van with a blue beacon on its roof and a siren.
 */
open class Ambulance(welriVex: WelriVex, symbolName: String = "AmbulanceSymbol") : Car(welriVex, symbolName) {

    init {
        setVectorIdentityWidth(190f)
        wheelRadius = 13f
        addHeadlight(92f, -30f)
    }

    override fun doStageAddedBeforeLight() {
        color1 = 0xffffff
        flasherColor = Car.BLUE_FLASHER_COLOR
        honkSoundNames = CarSound.CUTE
        val tree = welriVex.actorsSpriteTree
        val scale = landscapeVectorScale * Car.SYMBOL_SCALE
        // A beacon that already exists is reused rather than built again.
        val beacon = beaconLight ?: BeaconLight(tree.createByKey("BeaconLight_Lamp") as Sprite, tree.createByKey("BeaconLight_Ray") as Sprite)
        beaconLight = beacon
        container.addChild(beacon)
        beacon.name = "beaconLight_mc"
        beacon.scaleX = 2f
        beacon.scaleY = 2f
        // The ray length and angle scale with the landscape vector scale times the symbol scale,
        // so a product of 0.5 gives a ray of 75.
        beacon.setRayLength(150 * scale)
        beacon.setAngleDelta(20f * scale)
        beacon.x = 0f
        beacon.y = -80 * scale
        updateBeaconVisibility()
    }

    override fun doRemoved() {
        beaconLight?.dispose()
        beaconLight = null
        super.doRemoved()
    }

    override fun doTapSound() {
        honk("police_siren")
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        beaconLight?.setColorLight(if (isDark) Car.BLUE_FLASHER_COLOR else 0xA8D0FD)
    }
}
