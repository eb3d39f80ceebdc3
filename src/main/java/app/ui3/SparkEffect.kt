/*
 * Animates sparkle sprites scattered over the box. start() subscribes to the landscape ticker and
 * adds the first spark. On each tick, every spark's phase, kept in its data field, advances from 0
 * to 1 over duration milliseconds, which grows its scale and raises then lowers its alpha. A spark
 * whose phase passes 1 is either moved to a new random spot or removed when too little life is
 * left. New sparks are spawned one at a time until maxSparks is reached. finish() unsubscribes and
 * can detach the effect; it runs when the lifetime ends or the effect leaves the stage.
 * sparkSymbol must be set before start.
 */
package app.ui3

import app.texture.AssetHub
import landscape.LandscapeContext
import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import app.time.FrameTicker
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.pixi.getChildren
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class SparkEffect(landscapeContext: LandscapeContext) : LayoutBox() {
    val context = landscapeContext
    lateinit var sparkSymbol: String
    private lateinit var ticker: FrameTicker
    var duration = 3000L
    var spawnInterval: Long = 1000L
    var peakAlpha: Float = 0.45f
    var maxSparks = 10
    var minScale = 3f
    var maxScale = 7f
    var lifeTime = -1L // infinite
    var removeOnFinish = true
    private var running = false
    /**
     * -1 means no spawn countdown is armed.
     */
    private var spawnTimer = -1L
    /**
     * -1 means no limit; start() copies it from lifeTime.
     */
    private var remainingLife =-1L

    private val tickListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event) {
                var f = context.ticker.deltaMs
                // A long gap such as 500 ms counts as 100 ms, so sparks don't jump far through
                // their cycle after a stall.
                if (f > 100) {
                    f = 100
                }

                var toRemove: ArrayList<DisplayObject>? = null
                for (child in getChildren()) {
                    val child = child as DisplayObject

                    val phaseValue = child.data as Float
                    // Example: with a duration of 3000 and a frame of 16 ms, the phase grows by
                    // about 0.0053 per tick.
                    val delta = f.toFloat() / duration
                    var phase = phaseValue + delta
                    if (phase > 1) {
                        phase =  0f
                        // A spark is restarted only when life is unlimited or at least one full
                        // cycle remains.
                        if (remainingLife == -1L || duration <= remainingLife) {
                            // continue spark
                            placeSpark(child as Sprite)
                        } else {
                            if (toRemove == null) {
                                toRemove = ArrayList()
                            }
                            toRemove.add(child)
                            // Removal waits until after the loop so the child list isn't changed
                            // while it is being iterated.
                            continue
                        }
                    }
                    child.data = phase

                    // rises linearly to peakAlpha at phase 0.5, then fades out
                    val deviation = abs(phase - 0.5f)
                    // Example: phase 0.25 gives deviation 0.25 and alpha 0.5 * 0.45 = 0.225; phase
                    // 0.5 gives the full 0.45.
                    val alpha = (1f - deviation * 2) * peakAlpha

                    // With scales from 3 to 7, phase 0.5 gives a scale of 5.
                    val scale = minScale + phase * (maxScale - minScale)

                    child.setScaleX(scale)
                    child.setScaleY(scale)
                    child.setAlpha(alpha)
                }
                if (toRemove != null) {
                    for (child in toRemove) {
                        removeChild(child)
                    }
                }

                // Unlike the restart test above, this needs strictly more than one duration of
                // life left.
                var spawnRequired = getChildren().size < maxSparks && (remainingLife == -1L || duration < remainingLife)
                if (spawnRequired) {
                    if (spawnTimer == -1L) {
                        // By default this is 1000 / 10 = 100 ms between spawns, using integer
                        // division.
                        spawnTimer = spawnInterval / maxSparks
                    }
                    if (spawnTimer != -1L) {
                        spawnTimer -= f
                        if (spawnTimer < 0L) {
                            // Resetting to -1 makes the next tick re-arm the countdown if more
                            // sparks are still needed.
                            spawnTimer = -1L
                            addSpark()
                        }
                    }
                }

                if (remainingLife != -1L) {
                    remainingLife -= f
                    if (remainingLife <= 0L) {
                        finish()
                    }
                }

            }
        }

    private fun placeSpark(spark: Sprite) {
        // With the centered pivot, x falls between half the sprite width and width minus that
        // half; for example, 10 to 290 for a 20-wide sprite in a 300-wide box.
        spark.setX(spark.getWidth() / 2 + (width - spark.getWidth()) * Random.nextFloat())
        spark.setY(height * Random.nextFloat())
    }

    private fun addSpark() {
        // Throws if the UI atlas has no sprite tree yet.
        val spriteTree = checkNotNull(AssetHub.instance.textures.uiAtlas.spriteTree)
        val symbol = spriteTree.createByKey(this.sparkSymbol)
        val spark = symbol as Sprite
        spark.color = 0xffffff
        spark.setPivotX(spark.getWidth() / 2f)
        spark.setPivotY(spark.getHeight() / 2f)
        spark.setScaleX(scale)
        spark.setScaleY(scale)
        placeSpark(spark)
        // The phase starts at 0 with alpha 0, so each spark fades in from nothing.
        spark.data = 0f
        spark.setAlpha(0f)
        addChild(spark)
        logInfo("spark added, count=" + getChildren().size)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // ticker is lateinit and assigned only in start(), so finish() on an effect that was never
        // started would throw.
        if (running) {
            finish()
        }
    }

    fun finish() {
        // running is cleared first, so the doStageRemoved triggered by removal below does not call
        // finish() a second time.
        running = false
        ticker.tickEvent.removeListener(tickListener)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    fun start() {
        running = true
        remainingLife = lifeTime
        // start() requires the effect to be on stage and throws otherwise.
        checkNotNull(this.stage)
        ticker = context.ticker
        ticker.tickEvent.addListener(tickListener)
        // The first spark appears at once instead of waiting for the spawn countdown.
        if (getChildren().size < maxSparks) {
            addSpark()
        }
    }

}
