/*
 * Holds the polygon outline that SheepFlock samples sheep positions inside.
 */
package yo.lib.gl.effects.sheep

import geometry.PolygonBounds

class SheepArea {

    lateinit var outline: PolygonBounds
}
