/*
 * Builds a landscape part named "hills" that holds one tappable ground part for each HillHeights
 * entry. The parts are named hill1, hill2 and so on, and each sits at its entry's parallax
 * distance with snow in winter.
 */
package app.hills;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.TappableGroundPart;

public final class HillsLandscape extends LandscapePart {
    public HillsLandscape() {
        super("hills", null);

        float[] heights = HillHeights.getHeights();
        int length = heights.length;
        int i = 0;
        while (i < length) {
            float distance = heights[i];
            i++;
            String name = "hill" + i;
            TappableGroundPart hill = new TappableGroundPart(name, distance);
            hill.setParallaxDistance(distance);
            hill.snowInWinter = true;
            add(hill);
        }
    }
}
