/*
 * Base class for car factories. Subclasses override randomise() to choose a car, and can use
 * helpers that build an ambulance with its beacon on, build a Rover that one time in five gets a
 * fixed speed of 0.3, and test whether the weather suits a convertible.
 */
package yo.lib.gl.town.street

import yo.lib.gl.town.car.Ambulance
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Rover

open class CarFactory(@JvmField protected var welriVex: WelriVex) {
    protected fun createAmbulance(): Ambulance {
        var car = Ambulance(this.welriVex)
        car.speedRange.set(0.15f, 0.2f)
        car.setBeaconOn(true)
        return car
    }

    protected fun createRover(): Car {
        var car = Rover(this.welriVex)
        if (Math.random() < 0.2) {
            car.speedRange.set(0.3f, 0.3f)
        }
        return car
    }

    protected fun isConvertableWeather(): Boolean {
        var weather = welriVex.context.weather()
        // Convertible weather needs a feels-like temperature of at least 20 and no precipitation.
        if (weather.feelsLikeTemperature.safeValue < 20) {
            return false
        }
        return !weather.sky.precipitation.have()
    }

    open fun randomise(): Car {
        throw IllegalStateException("CarFactory.randomise() not overridden")
    }
}
