/*
 * Holds an immutable pair of times and temperatures, with getters under two sets of names and an
 * absolute temperature difference.
 */
package valrefen;

public final class DayForecast {
    private final long startTime;
    private final float minTemperature;
    private final long endTime;
    private final float maxTemperature;

    public DayForecast(long startTime, float minTemperature, long endTime, float maxTemperature) {
        this.startTime = startTime;
        this.minTemperature = minTemperature;
        this.endTime = endTime;
        this.maxTemperature = maxTemperature;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final float getMaxTemperature() {
        return this.maxTemperature;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final float getMinTemperature() {
        return this.minTemperature;
    }

    /**
     * Absolute, so argument order does not matter: min -2.5 and max 4 give 6.5, and so do min 4
     * and max -2.5.
     */
    public final float getTemperatureRange() {
        return Math.abs(this.minTemperature - this.maxTemperature);
    }

    // The leap checks build a DayForecast(tomorrow's time, tomorrow's temperature, today's time,
    // today's temperature) and read it under these names.
    public final long getTime() { return this.startTime; }
    /**
     * Aliases over the same two fields: leap and tomorrow names read startTime or minTemperature,
     * today names read endTime or maxTemperature.
     */
    public final long getLeapTime() { return this.startTime; }
    public final long getTodayTime() { return this.endTime; }
    public final float getTomorrowTemp() { return this.minTemperature; }
    public final float getLeapTemperature() { return this.minTemperature; }
    public final float getTodayTemp() { return this.maxTemperature; }
    public final float getTodayTemperature() { return this.maxTemperature; }
    /**
     * Being absolute, the change loses its sign, so a rise and a fall of equal size look the same.
     */
    public final float getTemperatureChange() { return getTemperatureRange(); }
}
