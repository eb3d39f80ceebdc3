/*
 * Spawns cats that browse along a random man street, with delays from 5000 to 240000. Each cat is
 * built at half the host vector scale, with speed and acceleration scaled to match, and its width
 * and height come from its measured body bounds. A CatBrowseScript keeps it between the street
 * ends widened by one cat width. Once the script finishes without being cancelled, the cat is
 * removed from the host and disposed.
 */
package yo.lib.gl.town.street

import app.core2.DirectionMath
import app.render.Vector2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.script.Script
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBrowseScript
import yo.lib.gl.town.man.ClassicCreatureFactory

class CatsController(welriVex: WelriVex) : AbstractStreetSpawnController(welriVex) {
    private val tempPoint = Point3()

    init {
        delayRange = DELAY_RANGE
    }

    override fun doProvidePopulateCount(): Int {
        // One random value decides the start count: below 0.30 gives 1, below 0.05 gives 2, and
        // below 0.0001 gives 3, so 0.03 gives 2. If DELAY_RANGE is the same object as the demo
        // range, the count is 6.
        var v = Math.random().toFloat()
        var result = 0
        if (v < 0.30) result++
        if (v < 0.05) result++
        if (v < 0.0001) result++
        return if ((DELAY_RANGE === DELAY_DEMO_RANGE)) 6 else result
    }

    override fun doSpawn(fromEntrance: Boolean) {
        val cat = ClassicCreatureFactory.create(welriVex.creatureContext, "cat") as Cat
        val vectorScale = welriVex.vectorScale * 0.5f
        cat.vectorScale = vectorScale
        // Animation speed is inversely proportional to scale; with a vector scale of 0.5,
        // animationXSpeed is 40, speed is 0.02 and acceleration is 0.0001.
        cat.animationXSpeed = 20 / vectorScale
        val speed = 0.04f * vectorScale
        cat.preferredSpeed = speed
        cat.speed = speed
        cat.acceleration = 0.0002f * vectorScale
        cat.randomise()

        // Select street to place the cat on.
        val streetIndices = welriVex.manStreetIndices
        // Multiplying the size by a random value in [0, 1) and truncating gives an index from 0 to
        // size - 1; an empty index list would make get fail.
        val streetIndex = streetIndices.get((streetIndices.size * Math.random()).toInt())
        val street = welriVex.streets.get(streetIndex)
        cat.direction = 2
        val catBody = cat.catBody
        catBody.selectArmature("Profile")

        // Select place along the Z-axis.
        val z1 = street.z1
        val z2 = street.z2
        // The depth is a random point between z2 and z1.
        cat.worldZ = (z2 + (z1 - z2) * Math.random()).toFloat()

        // Measure the body bounds.
        DisplayUtil.measureBounds(catBody.display, this.tempPoint)
        cat.width = tempPoint.x * cat.scale
        cat.height = tempPoint.y * cat.scale

        // Configure cat's browse script
        val browseScript = CatBrowseScript(cat)
        browseScript.left = street.x1 - cat.width
        browseScript.right = street.x2 + cat.width
        // An entering cat starts at the left bound facing direction 2, or half the time at the
        // right bound facing the reverse direction.
        if (fromEntrance) {
            cat.worldX = browseScript.left
            if (Math.random() < 0.5) {
                cat.worldX = browseScript.right
                cat.direction = DirectionMath.reverse(cat.direction)
            }
        } else {
            val x1 = street.x1
            cat.worldX = (x1 + (street.x2 - x1) * Math.random()).toFloat()
            // Otherwise the cat starts at a random x within the street and faces direction 2 or 1
            // with equal chance.
            if (Math.random() < 0.5) {
                cat.direction = 1
            }
        }
        // Only a normal finish removes and disposes the cat; a cancelled script leaves it in
        // place.
        browseScript.onFinishCallback = Script.FinishCallback { s ->
            if (s.isCancelled) {
                return@FinishCallback
            }
            if (welriVex.isChild(cat)) {
                welriVex.removeActor(cat)
            }
            cat.dispose()
        }

        // Run the script.
        welriVex.addActor(cat)
        cat.runScript(browseScript)
    }

    companion object {
        private val DELAY_DEMO_RANGE = Vector2(5000f, 5000f)
        private val DELAY_RANGE = Vector2(5000f, 240000f)
    }
}
