/*
 * Cuts a sub-texture into the nine regions of a nine-slice layout around a centre rectangle. The
 * constructor copies the grid and divides it by the texture resolution to put it in the frame's
 * units. From the frame's origin and size it then derives three columns and three rows. The scaled
 * copy is both normalizedGrid and the private grid, and the caller's rectangle is not changed.
 */
package tiles

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture

class GridTiles(subTexture: SubTexture, grid: Rectangle) {
    private var grid: Rectangle
    val source: SubTexture = subTexture
    val normalizedGrid: Rectangle

    // these 9
    val topLeft: SubTexture
    val topCenter: SubTexture
    val topRight: SubTexture
    val middleLeft: SubTexture
    val center: SubTexture
    val middleRight: SubTexture
    val bottomLeft: SubTexture
    val bottomCenter: SubTexture
    val bottomRight: SubTexture

    init {
        this.grid = grid
        // Copying keeps the divisions below from changing the rectangle passed in.
        val gridClone = Rectangle(grid.x, grid.y, grid.width, grid.height)
        this.grid = gridClone
        normalizedGrid = gridClone
        // For example, resolution 2 and grid (20, 10, 40, 30) give (10, 5, 20, 15).
        val scale = subTexture.texture.resolution
        gridClone.x = gridClone.x / scale
        gridClone.y = gridClone.y / scale
        gridClone.width = gridClone.width / scale
        gridClone.height = gridClone.height / scale
        val texture = subTexture.texture
        val region = subTexture.frame
        val x = region.x
        val y = region.y
        val width = region.width
        val height = region.height

        // we need to consider scale
        val gridX = gridClone.x
        val gridY = gridClone.y
        val gridWidth = gridClone.width
        val gridHeight = gridClone.height
        // The right column and bottom row take what is left of the frame; with frame width 100 and
        // the grid above, rightWidth is 100 - (10 + 20) = 70. These sizes stay non-negative only
        // while the grid fits inside the frame.
        val rightWidth = width - (gridX + gridWidth)
        val bottomHeight = height - (gridY + gridHeight)
        // x2 and x3 (and y2 and y3) are the absolute texture coordinates where the centre column
        // (and row) starts and ends.
        val x2 = x + gridX
        val x3 = x2 + gridWidth
        val y2 = y + gridY
        val y3 = y2 + gridHeight
        topLeft = SubTexture(texture, Rectangle(x, y, gridX, gridY))
        topCenter = SubTexture(texture, Rectangle(x2, y, gridWidth, gridY))
        topRight = SubTexture(texture, Rectangle(x3, y, rightWidth, gridY))
        middleLeft = SubTexture(texture, Rectangle(x, y2, gridX, gridHeight))
        center = SubTexture(texture, Rectangle(x2, y2, gridWidth, gridHeight))
        middleRight = SubTexture(texture, Rectangle(x3, y2, rightWidth, gridHeight))
        bottomLeft = SubTexture(texture, Rectangle(x, y3, gridX, bottomHeight))
        bottomCenter = SubTexture(texture, Rectangle(x2, y3, gridWidth, bottomHeight))
        bottomRight = SubTexture(texture, Rectangle(x3, y3, rightWidth, bottomHeight))
    }
}
