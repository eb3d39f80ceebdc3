/*
 * Reads an interval's weather temperature and returns it as a Float, or null when the YoNumber
 * reports NaN.
 */
package valrefen;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public final class WeatherIntervalUtil {
    private static final Float extractTemperature(WeatherInterval weatherInterval) {
        YoNumber temperature = weatherInterval.getWeather().temperature;
        if (temperature.isNan()) {
            return null;
        }
        return temperature.getValue();
    }

    /**
     * Callers must check for null rather than NaN.
     */
    public static final Float getTemperature(WeatherInterval weatherInterval) {
        return WeatherIntervalUtil.extractTemperature(weatherInterval);
    }
}
