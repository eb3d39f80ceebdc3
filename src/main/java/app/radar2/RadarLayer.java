/*
 * Enumerates radar layers, tying each to the RadarKind that serves it and to an integer index;
 * getIndex and getId return that same index.
 */
package app.radar2;

public enum RadarLayer {
    NWS_RADAR(RadarKind.NWS_RADAR, 0),
    FORECA_PRECIP_FORECAST(RadarKind.FORECA, 1),
    /**
     * Indexes do not follow declaration order, so ordinal() differs from getIndex: this constant
     * has ordinal 2 but index 22.
     */
    FORECA_PRECIP_FORECAST_15MIN(RadarKind.FORECA, 22),
    FORECA_EU_RADAR(RadarKind.FORECA, 5),
    FORECA_NA_RADAR(RadarKind.FORECA, 10),
    FORECA_JAPAN_RADAR(RadarKind.FORECA, 20),
    FORECA_AUSTRALIA_RADAR(RadarKind.FORECA, 21);

    private final RadarKind radarKind;
    private final int index;

    RadarLayer(RadarKind radarKind, int i) {
        this.radarKind = radarKind;
        this.index = i;
    }

    public final RadarKind getRadarKind() {
        return this.radarKind;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getId() {
        return this.index;
    }
}
