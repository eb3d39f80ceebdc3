package app.widget.forecast;

import java.util.List;

import yo.lib.mp.model.weather.WeatherInterval;

/**
 * Finds the forecast interval shown in a time cell: the first interval between the cell's time
 * and the next cell's time (an hour for the last cell).
 */
public class IntervalFinder {
    public interface Provider {
        List findIntervals(Long start, Long end);
    }

    private Provider provider;

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public WeatherInterval find(List<TimeValue> cells, int index) {
        long start = cells.get(index).timeMillis;
        long end = index + 1 < cells.size() ? cells.get(index + 1).timeMillis : start + 3600000L;
        List intervals = provider.findIntervals(start, end);
        if (intervals == null || intervals.isEmpty()) {
            return null;
        }
        return (WeatherInterval) intervals.get(0);
    }
}
