/*
 * Builds a landscape part over "syveZo_mc" with one tappable ground part per DistantHillHeights
 * entry, named hill1_mc to hill4_mc. Each sits at its entry's parallax distance and is snowy in
 * winter.
 */
package app.syvezo;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.TappableGroundPart;

public final class SyveZoLandscape extends LandscapePart {
    public SyveZoLandscape() {
        super("syveZo_mc", null);

        float[] heights = DistantHillHeights.getHeights();
        int length = heights.length;
        int i = 0;
        while (i < length) {
            float f = heights[i];
            i++;
            TappableGroundPart v = new TappableGroundPart("hill" + i + "_mc", f);
            v.setParallaxDistance(f);
            v.snowInWinter = true;
            add(v);
        }
    }
}
