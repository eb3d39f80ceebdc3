/*
 * Shows a flock of flying birds over the landscape, but only when it is not night and the weather
 * permits. Each attach and each light or full context change runs update, which picks a bird count
 * from chance and the weather. A count of zero removes the flock; any other count spawns it or
 * updates its size and colour. The flock is positioned from the vector height and horizontal
 * offset setters, so those must be set before attach. Detach disposes the flock.
 */
package yo.lib.mp.gl.landscape.parts

import app.texture.AssetHub
import birds.FlyingBird
import random.RandomSource
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class Bird(distance: Float, name: String, parentName: String) : LandscapePart(name, parentName) {
    /**
     * Distance used both for the flight speed divisor and for the distance-based colour transform.
     */
    private val flightDistance: Float
    @JvmField
    var type: String = "crow"
    private var vectorHeight = 0f
    private var horizontalOffset = 0f
    private var bird: FlyingBird? = null
    private var birdCount = 0

    init {
        flightDistance = distance
        parallaxDistance = distance
    }

    /**
     * Builds a new FlyingBird inside the land area. Example: land height 800, vectorHeight 100,
     * scale 2 and offset 10 give localHeight 200 and localY 800-200+20 = 620.
     */
    private fun spawnBird() {
        val vectorScale = vectorScale
        val container = container
        val height = view.landHeight.toFloat()
        val width = view.landWidth.toFloat()
        val localHeight = vectorHeight * vectorScale
        val localY = height - localHeight + horizontalOffset * vectorScale
        val spriteTree: SpriteTree = checkNotNull(AssetHub.getInstance().resources.landscapeShareTask.spriteTree)
        val frames = spriteTree.requireTextures("SimpleBird")
        val flyingBird = FlyingBird(frames, getSoundManager())
        flyingBird.setType(type)
        val margin = 20 * vectorScale
        flyingBird.marginY = margin
        flyingBird.marginX = margin
        flyingBird.setCount(birdCount)
        // Farther flocks move slower: scale 2 at distance 400 gives speed 1.
        flyingBird.speed = vectorScale * 200 / flightDistance
        flyingBird.setX(0f)
        flyingBird.setY(localY)
        flyingBird.setFlightArea(width, localHeight)
        flyingBird.launch()
        container.addChild(flyingBird)
        flyingBird.setPlay(isPlay)
        bird = flyingBird
        refreshBird()
    }

    /**
     * The base count is floor(4 + r*4), so 4 to 7, with a 2% chance of 12. Below -6 or above 30
     * degrees, or wind above 15, the count is zero. Wind from above 10 up to 15 sets it to 5, and
     * light precipitation caps it at 5. A NaN wind speed fails both comparisons and leaves the
     * count as it is.
     */
    private fun computeBirdCount(): Int {
        val min = 4.0f
        var count = Math.floor((min + RandomSource.nextFloat() * min).toDouble()).toInt()
        if (RandomSource.nextFloat() < 0.02) {
            count = 12
        }
        val weather = context.model.weather
        if (!weather.have) return count
        val temp = weather.temperature.value
        if (!java.lang.Float.isNaN(temp) && (temp < -6 || temp > 30)) {
            return 0
        }
        val speed = weather.wind.speed.value
        if (speed > 10)  {
            if (speed > 15) {
                return 0
            }
            count = 5
        }
        if (weather.sky.precipitation.have() && "light" == weather.sky.precipitation.intensity) {
            count = Math.min(count, 5)
        }
        return count
    }

    private fun refreshBird() {
        val current = checkNotNull(bird)
        context.computeColorTransform(checkNotNull(current.colorTransform), flightDistance)
        current.ctvUpdated()
    }

    /**
     * Does nothing when the flock already matches the flag, so repeated updates never spawn a
     * second flock.
     */
    private fun setBirdActive(flag: Boolean) {
        val isBird = (bird != null)
        if (isBird == flag) return
        if (!flag) {
            bird?.dispose()
            bird = null
            return
        }
        spawnBird()
    }

    /**
     * For an existing flock, this refreshes colour and count. A new flock already gets both from
     * spawnBird.
     */
    private fun update() {
        var isBirdActive = !context.isNight
        birdCount = 0
        if (isBirdActive) {
            birdCount = computeBirdCount()
        }
        if (birdCount == 0) {
            isBirdActive = false
        }
        setBirdActive(isBirdActive)
        if (!isBirdActive) return
        val current = bird ?: return
        refreshBird()
        current.setCount(birdCount)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!(delta.all || delta.light)) return
        update()
    }

    fun setHorizontalOffset(offset: Float) {
        horizontalOffset = offset
    }

    override fun doAttach() {
       update()
    }

    override fun doDetach() {
        setBirdActive(false)
    }

    /**
     * Forwards the part's current isPlay state rather than the flag argument.
     */
    override fun doPlay(flag: Boolean) {
        bird?.setPlay(isPlay)
    }

    fun setVectorHeight(height: Float) {
        vectorHeight = height
    }

    companion object {
    }
}
