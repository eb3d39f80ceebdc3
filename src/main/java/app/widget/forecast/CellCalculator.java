package app.widget.forecast;

/**
 * Lays out the forecast widget's time cells over a day. The result holds the cell count (left),
 * the interval between cells in hours (top) and the hour of the first cell (right). The cached
 * day (today) starts at noon, other days at midnight.
 */
public class CellCalculator {
    public int noonHour = 12;
    private boolean useCachedDay;
    private int maxCellCount = 4;
    private int currentHour;

    public void setUseCachedDay(boolean value) {
        useCachedDay = value;
    }

    public void setMaxCellCount(int count) {
        maxCellCount = count;
    }

    public void setCurrentHour(int hour) {
        currentHour = hour;
    }

    public int maxCellCount() {
        return maxCellCount;
    }

    public Insets2 build() {
        int firstHour = useCachedDay ? noonHour : 0;
        int span = 24 - firstHour;
        int max = Math.max(1, maxCellCount);
        int interval = (span + max - 1) / max;
        int count = (span + interval - 1) / interval;
        Insets2 result = new Insets2();
        result.setLeft(count);
        result.setTop(interval);
        result.setRight(firstHour);
        return result;
    }
}
