/*
 * A grown-up woman built from the woman armature factory with lazy display objects and a
 * WomanBody. She has laugh tap sounds 01 to 03 and may sit at the front.
 */
package yo.lib.gl.town.man

import app.util2.TextUtils2
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * A grown-up woman.
 */
class Woman(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getArmatureFactory("woman")
        factory.lazyDisplayObjects = true
        _body = WomanBody(this, factory)
        tapSoundNames = Array(3) { "woman_laugh-${TextUtils2.twoDigits(it + 1)}" }
        canSitFront = true
    }
}
