/*
 * Chooses the people who walk the street and where each walk ends. doRandomiseMan takes a factory
 * type, or a surprise man, or a fallback type, and gives gentlemen and women weighted hand-item or
 * bag choices before randomising the man. doRandomiseRouteFinish sends some men of factory type 6
 * to a bench and sends everyone else to a wait-area entrance.
 */
package app.welrivex

import random.RandomUtils
import random.WeightedRandom
import app.util.Tuple
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.man.WomanBody
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.StreetLocation

class StreetMenController(welriVex: TownWelriVex) : MenController(welriVex) {
    init {
        maxMenCount = 20
    }

    override fun doRandomiseMan(type: Int): Man {
        val isKidsCondition = isKidsCondition()
        var type = type
        var man: Man? = null
        // Type -1 asks for a surprise man. If rollSurpriseMan returns none, the type falls back to
        // 1 under the kids condition and to 3 otherwise, and the factory builds that type.
        if (type == -1) {
            man = rollSurpriseMan()
            if (man == null) {
                type = if (isKidsCondition) 1 else 3
            }
        }
        if (man == null) {
            man = factory.createForType(type)
        }
        if (man is Gentleman) {
            val gb = man.body as GentlemanBody
            // Each Tuple pairs a weight with a hand-item value: 0 carries 0.4, and each of the
            // three items carries 0.2.
            gb.handItemRandomiser = WeightedRandom<Int>(arrayOf(Tuple(0.4f, 0), Tuple(0.2f, GentlemanBody.DIPLOMAT), Tuple(0.2f, GentlemanBody.PORTFEL), Tuple(0.2f, GentlemanBody.VIOLIN)))
        } else if (man is Woman) {
            val wb = man.body as WomanBody
            wb.bagRandomiser = WeightedRandom<Int>(arrayOf(Tuple(0.2f, 0), Tuple(0.2f, WomanBody.HAND_BAG), Tuple(0.2f, WomanBody.BIG_BAG)))
        }
        man.randomise()
        return man
    }

    override fun doRandomiseRouteFinish(man: Man, start: StreetLocation?, flag: Boolean): StreetLocation {
        // A type-6 man heads for a random bench with probability 0.6. If the drawn bench is the
        // one he starts at, or it gives no entrance location, he falls through to a random
        // wait-area entrance.
        if (ClassicManFactory.isOfType(man, 6)) {
            val benches = welriVex.streetBenches
            if (Math.random() < 0.6) {
                val rand = RandomUtils.randomInt(0, benches.size - 1)
                val bench = benches[rand]
                if (start !is BenchLocation || start.seat.bench !== bench) {
                    val location = bench.randomizeEntranceLocation(man)
                    if (location != null) {
                        return location
                    }
                }
            }
        }
        val areas = welriVex.waitAreas
        val areaIndex = RandomUtils.randomInt(0, areas.size - 1)
        return areas[areaIndex].randomizeEntranceLocation()
    }
}
