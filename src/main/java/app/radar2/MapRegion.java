/*
 * Lists map regions, each paired with a short string code that getCode returns unchanged.
 */
package app.radar2;

public enum MapRegion {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other");

    private final String code;

    MapRegion(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
