/*
 * Holds one weather moment and one timestamp per part of the day, indexed by the DAYPART
 * constants, plus an error. Static helpers classify a moment's precipitation and map a time to its
 * day part.
 */
package app.notification.rain;

import app.time.DateTimeUtil;

import rs.lib.mp.RsError;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.Precipitation;

class MomentHolder {

    public static final int DAYPART_MORNING = 0;
    public static final int DAYPART_DAY = 1;
    public static final int DAYPART_EVENING = 2;
    public static final int DAYPART_NIGHT = 3;

    public MomentWeather[] moments = new MomentWeather[4];
    public long[] times = new long[4];
    public RsError error;

    public static int getPrecipitationType(MomentWeather moment) {
        // Returns -1 for none, 1 for rain, 2 for hail and 3 for a thunderstorm. Rain is tested
        // first, and a thunderstorm overrides either, so hail with thunder gives 3.
        int result = -1;
        Precipitation p = moment.sky.precipitation;
        if (p.isRain()) {
            result = 1;
        } else if (p.isHail()){
            result = 2;
        }

        if (moment.sky.thunderstorm.have()) {
            result = 3;
        }

        return result;
    }

    public static int getDayPeriod(long time) {
        int hourOfDay = DateTimeUtil.getHourOfDay(time);

        // Hours 5–11 map to morning, 12–16 to day and 17–21 to evening; anything else, such as 22
        // or 4, falls through to night.
        if (hourOfDay >= 5 && hourOfDay < 12) {
            return DAYPART_MORNING;
        } else if (hourOfDay >= 12 && hourOfDay < 17) {
            return DAYPART_DAY;
        } else if (hourOfDay >= 17 && hourOfDay < 22) {
            return DAYPART_EVENING;
        }

        return DAYPART_NIGHT;
    }

    public MomentWeather getLastMoment() {
        return moments[DAYPART_NIGHT];
    }

    public MomentWeather getFirstMoment() {
        return moments[DAYPART_MORNING];
    }

    public void resetTimes() {
        // Replaces the array with a new zero-filled one, so anyone still holding the old array
        // keeps its values.
        this.times = new long[4];
    }

    public void setFirstMoment(MomentWeather value) {
        moments[0] = value;
    }
}
