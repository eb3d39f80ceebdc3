/*
 * Supplies random cars for a town's CarsController: randomise picks one of ten weighted suppliers,
 * builds that car and then randomises it. WvBug, Fiat500 and Lorry carry the largest weight at 0.2
 * each, while police cars, ambulances and Hippobuses carry the smallest at 0.01 each.
 */
package app.town

import random.RandomUtils
import random.WeightedSupplier
import yo.lib.gl.town.car.Ambulance
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Fiat500
import yo.lib.gl.town.car.Hippobus
import yo.lib.gl.town.car.Kopeika
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.street.CarFactory
import yo.lib.gl.town.street.WelriVex

class TownCarFactory(welriVex: WelriVex) : CarFactory(welriVex) {

    private val factories = listOf(
        WeightedSupplier(0.2f) { WvBug(welriVex) },
        WeightedSupplier(0.2f) { Fiat500(welriVex) },
        WeightedSupplier(0.1f) { Kopeika(welriVex) },
        WeightedSupplier(0.1f) {
            // The taxi flag is set on top of the Taxi type itself.
            Taxi(welriVex).also { it.taxi = true }
        },
        WeightedSupplier(0.2f) { Lorry(welriVex) },
        WeightedSupplier(0.05f) {
            Bus(welriVex).also {
                // Math.random() below 0.5 makes about half of buses double deckers, and about half
                // of Hippobuses hippie below.
                if (Math.random() < 0.5) {
                    it.setDoubleDecker(true)
                }
            }
        },
        WeightedSupplier(0.01f) {
            Hippobus(welriVex).also {
                if (Math.random() < 0.5) {
                    it.hippie = true
                }
            }
        },
        WeightedSupplier(0.01f) {
            // Police car: a Fiat500 with its beacon on and a speed range of 0.15 to 0.2.
            Fiat500(welriVex).also {
                it.police = true
                it.setBeaconOn(true)
                it.speedRange.set(0.15f, 0.2f)
            }
        },
        WeightedSupplier(0.01f) {
            makeAmbulance(this)
        },
        WeightedSupplier(0.02f) {
            makeRover(this)
        }
    )

    override fun randomise(): Car {
        // The picked result is cast to Car, and randomise runs after any flags its supplier set.
        val car = RandomUtils.pick(factories) as Car
        car.randomise()
        return car
    }

    companion object {
        @JvmStatic
        fun makeAmbulance(factory: TownCarFactory): Ambulance {
            return factory.createAmbulance()
        }

        @JvmStatic
        fun makeRover(factory: TownCarFactory): Car {
            return factory.createRover()
        }
    }
}
