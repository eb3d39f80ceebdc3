package yo.lib.gl.town.man

import app.util2.TextUtils2
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * A boy; his body follows his age (a child unless the factory sets it).
 */
class Boy(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    init {
        age = 10f
        val factory = creatureContext.armatureFactoryCollection.getArmatureFactory("boy")
        factory.lazyDisplayObjects = true
        _body = BoyBody(this, factory)
        tapSoundNames = Array(3) { "boy_laugh-${TextUtils2.twoDigits(it + 1)}" }
    }
}
