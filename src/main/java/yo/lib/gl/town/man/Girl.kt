package yo.lib.gl.town.man

import app.util2.TextUtils2
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * A girl; her body follows her age (a child unless the factory sets it).
 */
class Girl(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    init {
        age = 10f
        val factory = creatureContext.armatureFactoryCollection.getArmatureFactory("girl")
        factory.lazyDisplayObjects = true
        _body = GirlBody(this, factory)
        tapSoundNames = Array(3) { "girl_laugh-${TextUtils2.twoDigits(it + 1)}" }
    }
}
