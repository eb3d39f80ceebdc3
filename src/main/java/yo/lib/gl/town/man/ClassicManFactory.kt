/*
 * Builds Man instances for a street scene by picking creature names at random and setting age,
 * role or backpack on the result. createForType maps a type constant to one of the private
 * builders. Every path ends in createMan, which builds through ClassicCreatureFactory and sets the
 * man's vector scale to 35% of the welriVex vector scale.
 */
package yo.lib.gl.town.man

import random.RandomUtils
import yo.lib.gl.town.creature.StreetCreatureContext

class ClassicManFactory(private var creatureContext: StreetCreatureContext) {
    private fun createBear(): Man {
        val man = createMan("gentleman")
        man.role = Gentleman.BEAR
        return man
    }

    private fun createForSit(): Man {
        return createMan(if (Math.random() < 0.5) "gentleman" else "woman")
    }

    /**
     * Boy or girl with an even chance, with an age drawn by RandomUtils.randomRange over 8 to 16.
     */
    private fun createKid(): Man {
        val man = createMan(if (Math.random() < 0.5) "boy" else "girl")
        man.age = RandomUtils.randomRange(8, 16).toFloat()
        return man
    }

    /**
     * 70% adult, otherwise a teenager from createYoungMan; never a kid.
     */
    private fun createNoKids(): Man {
        return if (Math.random().toFloat() < 0.7) {
            createAdult()
        } else {
            createYoungMan()
        }
    }

    private fun createSchoolmate(): Man {
        val man = createKid()
        man.manBody.backpack = true
        return man
    }

    /**
     * Girls get an age drawn over 16 to 18 and boys over 16 to 20.
     */
    private fun createYoungMan(): Man {
        val manName = if (Math.random() < 0.5) "boy" else "girl"
        val man = createMan(manName)
        if (manName == "girl") {
            man.age = RandomUtils.randomRange(16, 18).toFloat()
        } else if (manName == "boy") {
            man.age = RandomUtils.randomRange(16, 20).toFloat()
        }
        return man
    }

    /**
     * One draw v: below 0.7 gives an adult, 0.7 up to 0.9 a young man and the rest a kid, so 70,
     * 20 and 10 percent.
     */
    fun createAnyone(): Man {
        val v = Math.random().toFloat().toDouble()
        return if (v < 0.7) {
            createAdult()
        } else if (v < 0.9) createYoungMan() else {
            createKid()
        }
    }

    /**
     * Types without a case here, such as ANYONE or UNDEF, fall back to createAnyone, and the
     * passed type is stored on the man in every case.
     */
    fun createForType(type: Int): Man {
        var man: Man? = when (type) {
                ADULT -> createAdult()
                NO_KIDS -> createNoKids()
                SCHOOLMATE -> createSchoolmate()
                BEAR -> createBear()
                FOR_SIT -> createForSit()
                else -> null
            }
        if (man == null) {
            man = createAnyone()
        }
        man.type = type
        return man
    }

    /**
     * name must map to a Man subtype in ClassicCreatureFactory; for cat, dog or an unknown name
     * the cast throws.
     */
    fun createMan(name: String): Man {
        val manCreature:Man = ClassicCreatureFactory.create(creatureContext, name) as Man
        manCreature.vectorScale = creatureContext.welriVex.vectorScale * 0.35f
        return manCreature
    }

    private fun createAdult(): Man {
        return createMan(if (Math.random() < 0.5) "gentleman" else "woman")
    }

    fun dispose() {}

    companion object {
        const val UNDEF: Int = -1

        /**
         * male or female no age constrains
         */
        const val ANYONE: Int = 1

        /**
         * adult male or female
         */
        const val ADULT: Int = 2

        /**
         * male or female no children including
         */
        const val NO_KIDS: Int = 3

        /**
         * schoolmate female or male
         */
        const val SCHOOLMATE: Int = 4

        const val BEAR: Int = 5

        /**
         * gentleman or woman
         */
        const val FOR_SIT: Int = 6

        /**
         * Only ADULT and FOR_SIT are checked, and both accept a gentleman or a woman; any other
         * type returns false, e.g. a Boy checked against SCHOOLMATE.
         */
        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean {
            if (type != FOR_SIT && type != ADULT) return false
            return man is Gentleman || man is Woman
        }
    }
}
