/*
 * Assembles a city landscape: the constructor adds six child parts at once, while doStart later
 * adds a balloons part whose width follows the landscape's vector scale.
 */
package app.downtown;

import balloons.BalloonsPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class CityLandscape extends LandscapePart {
    public CityLandscape() {
        super("city_mc", null);
        this.add(new LightedLandscape("tvTower_mc"));
        this.add(new LightedLandscape("radioTower_mc"));
        this.add(new RampCarLightsLandscape());
        this.add(new DowntownBuildings());
        this.add(new OzerkiBuildingLandscape());
        this.add(new KupchinoLandscape());
    }

    @Override
    protected void doStart() {
        BalloonsPart balloons = new BalloonsPart("balloons_mc", "kupchino_mc");
        // The base width of 796 is multiplied by the vector scale, so a scale of 1.5 gives 1194.
        float w = 796 * this.getVectorScale();
        balloons.setWidth(w);
        this.add(balloons);
    }
}
