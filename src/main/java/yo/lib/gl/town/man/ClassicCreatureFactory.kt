/*
 * Maps creature names to builders, filled once when the object initialises, and creates the
 * matching street creature for a context. Five names yield Man subtypes, while cat and dog yield
 * Cat and Dog; an unknown name is logged and returns null.
 */
package yo.lib.gl.town.man

import log.Logger
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.moroz.Moroz

object ClassicCreatureFactory {
    private var map: HashMap<String, CreatureBuilder>

    init {
        val map = HashMap<String, CreatureBuilder>()
        map.put("gentleman", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Man {
                return Gentleman(creatureContext);
            }
        })
        map.put("moroz", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Man {
                return Moroz(creatureContext);
            }
        })
        map.put("woman", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Man {
                return Woman(creatureContext);
            }
        })
        map.put("girl", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Man {
                return Girl(creatureContext);
            }
        })
        map.put("boy", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Man {
                return Boy(creatureContext);
            }
        })
        map.put("cat", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Cat {
                return Cat(creatureContext);
            }
        })
        map.put("dog", object : CreatureBuilder {
            override fun create(creatureContext: StreetCreatureContext): Dog {
                return Dog(creatureContext);
            }
        })
        this.map = map;
    }

    @JvmStatic
    fun create(context: StreetCreatureContext?, name: String): StreetCreature? {
        // Lookup is by exact key; a name not in the map returns null without checking the context.
        val builder = map.get(name)
        if (builder == null) {
            Logger.log("ClassicCreatureFactory.create(), builder not found, name=" + name)
            return null
        }
        // a null context fails here, before the builder runs.
        return builder.create(checkNotNull(context))
    }

    /**
     * Excludes moroz, cat and dog, so every name here builds an ordinary Man subtype.
     */
    @JvmField
    val MAN_NAMES: Array<String> = arrayOf("gentleman", "woman", "girl", "boy")
}
