package landscape;

import yo.lib.mp.model.location.moment.MomentModelDelta;

/**
 * What changed in a {@link LandscapeContext}; dispatched with its change signal. {@code all} marks
 * a full update (the first one, or after the landscape or its context was switched): then every
 * part reads everything again. The getters are the other names callers read the same flags by.
 */
public class LandscapeContextDelta {
    public boolean all;
    public boolean light;
    public boolean weather;
    public boolean season;
    public boolean day;
    public boolean wind;
    public boolean timeChanged;
    public boolean sizeChanged;
    public boolean parallaxChanged;
    /** The change of the moment model behind the context, or null. */
    public MomentModelDelta momentModelDelta;

    public boolean getFullUpdate() { return all; }
    public boolean getAllChanged() { return all; }
    public boolean getChanged() { return all; }
    public boolean getInitial() { return all; }
    public boolean isInitial() { return all; }
    public boolean getForced() { return all; }
    public boolean isReset() { return all; }
    public boolean getSwitched() { return all; }
    public boolean getLandscapeChanged() { return all; }
    public boolean getLightChanged() { return light; }
    public boolean getLightUpdate() { return light; }
    public boolean getColorChanged() { return light; }
    public boolean getSunChanged() { return light; }
    public boolean getWeatherChanged() { return weather; }
    public boolean getLocationChanged() { return momentModelDelta != null && momentModelDelta.location != null; }
    public boolean isWeatherChanged() { return weather; }
    public boolean getPrecipitationChanged() { return weather; }
    public boolean getSkyChanged() { return weather; }
    public boolean isSkyChanged() { return weather; }
    public boolean getSeasonChanged() { return season; }
    public boolean getDayChanged() { return day; }
    public boolean getStageChanged() { return sizeChanged; }
    public boolean getViewChanged() { return sizeChanged; }
    public boolean isParallaxChanged() { return parallaxChanged; }
    public MomentModelDelta getMoment() { return momentModelDelta; }
    public MomentModelDelta getModelDelta() { return momentModelDelta; }
    public MomentModelDelta getMomentDelta() { return momentModelDelta; }

    @Override
    public String toString() {
        return "all=" + all + ", light=" + light + ", weather=" + weather + ", season=" + season
                + ", day=" + day + ", wind=" + wind + ", time=" + timeChanged + ", size=" + sizeChanged;
    }
}
