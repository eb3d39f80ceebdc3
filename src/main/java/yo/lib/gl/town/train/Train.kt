/*
 * A train with attached vans that runs across the landscape, speeds up or slows toward a target
 * speed, can brake to an exact stop position, and restarts on timers. Each tick, while state is 0,
 * it adjusts speed, moves, checks whether the whole consist has left past a border, and plays a
 * periodic wheel knock. In other states it counts down the ignition timer, then the start timer. A
 * boost steam flag has its own countdown and reports changes through onBoostSteamChange. A tap
 * toggles between starting and a manual braking stop.
 */
package yo.lib.gl.town.train

import app.core2.nowMillis
import app.event.Signal
import app.util2.AngleUtils
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.abs
import kotlin.math.max

open class Train(landscapeView: LandscapeView, val type: String) : Vehicle(landscapeView, DisplayObjectContainer()) {

    /**
     * End x position including all attached vans.
     */
    private var endX = 0f

    /**
     * Time when last time train wheels knocked.
     */
    private var lastKnockTimestamp: Long = 0
    private var manualStopping: Boolean = false

    var releasingBoostSteam = false
        /**
         * The signal fires only when the value changes, but every true assignment restarts the
         * countdown, so a repeated release runs for the latest timeout.
         */
        private set(value) {
            if (field != value) {
                field = value
                onBoostSteamChange.dispatch(value)
            }
            if (value) {
                releasingBoostSteamTimer = releasingBoostSteamTimeout
            }
        }
    val onBoostSteamChange = Signal<Boolean>()
    var preciseStopX = Float.NaN
    private var startTimer: kotlin.Long = -1
    private var startIgnitionTimer: kotlin.Long = -1
    private var releasingBoostSteamTimer: kotlin.Long = -1
    private var manualStopTimeout: kotlin.Long = 60 * 1000L
    var stationStopTimeout: kotlin.Long = 3000L
    var steamIgnitionTimeout: kotlin.Long = 2000L
    private var releasingBoostSteamTimeout: kotlin.Long = 4000L
    private val vans = ArrayList<Van>()

    init {
        ax = landscapeVectorScale * 0.0001f
        preferredAx = ax
        isInteractive = true
        flipX = true
        soundFadeDistance = 1500 * landscapeVectorScale
    }

    /**
     * Clears the ignition countdown, releases 4 s of steam and arms startTimer, so tick calls
     * start() once steamIgnitionTimeout has elapsed.
     */
    private fun ignite() {
        startIgnitionTimer = -1
        releaseBoostStream(4000L)
        startTimer = steamIgnitionTimeout
        state = 4
    }

    private fun startWheelKnockSound() {
        val soundHandle = checkNotNull (landscapeView.context.soundHandle)
        val v = landscapeView.vectorScale
        // Edges of the consist span endX from x, on a side chosen by direction; they drive stereo
        // pan and the fade-out near the screen edges.
        val rightX = if (direction == 1) x else x - endX
        val leftX = if (direction == 2) x else x + endX
        val width = landscapeView.landWidth
        val w = width.toFloat()
        var panX: Float
        if (rightX > w) {
            panX = (rightX / w) * 2 - 1
        } else if (leftX < width / 2) {
            panX = (leftX / w) * 2 - 1
        } else {
            panX = 0f
        }
        val vCompensation = 0.05f * v
        // Loudness rises with vx, from 0 at rest to 0.1 at vx = 0.05 × vectorScale.
        val speedVolume = AngleUtils.mapRange(vx, 0f, vCompensation, 0f, 1f) * 0.1f
        val startX = -soundFadeDistance / 2
        val endX = 0f
        val leftVolume = AngleUtils.mapRange(leftX, startX, endX, 0f, speedVolume)
        // Volume falls from leftVolume to 0 as rightX moves from the land width out to half the
        // fade distance beyond it.
        val volume = AngleUtils.mapRange(rightX, w, w + soundFadeDistance / 2, leftVolume, 0f)
        soundHandle.play("train/wheel_knock.mp3", volume, panX)
    }

    private fun tickKnockSound() {
        val now = nowMillis()
        // The first call only records the time, so the first knock comes after at least 2000 ms of
        // running.
        if (lastKnockTimestamp == 0L) {
            lastKnockTimestamp = now
        }
        if (now > lastKnockTimestamp + 2000) {
            if (vx > 0) {
                startWheelKnockSound()
            }
            lastKnockTimestamp = now
        }
    }

    override fun doUpdateLight() {
        // Empty. No light.
    }

    private fun tickSpeed(deltaMillis: Long) {
        var ax = this.ax
        if (!preciseStopX.isNaN()) {
            val distance = (preciseStopX - x) * directionSign
            if (distance > 0) {
                // v²/(2a) is the braking distance at the current deceleration. With vx 0.2 and ax
                // 0.0001 it is 200. If only 100 remains, ax becomes 0.0002 so the train stops on
                // preciseStopX, while targetVx keeps a small creep speed.
                if (distance < (vx * vx) / ax / 2) {
                    ax = vx * vx / distance / 2
                    targetVx = 10 * landscapeVectorScale / 1000
                    if (!releasingBoostSteam) {
                        releaseBoostStream(500L)
                    }
                }
            } else {
                // Once the target is reached or passed, the train snaps to it, halts and arms the
                // station ignition countdown.
                x = preciseStopX
                vx = 0f
                targetVx = 0f
                preciseStopX = Float.NaN
                state = 3
                startIgnitionTimer = stationStopTimeout
            }
        }

        if (!targetVx.isNaN() && vx != targetVx) {
            if (!(vx < targetVx)) ax = -ax
            val nowVx = vx + deltaMillis * ax
            // Accepts the step unless it would overshoot targetVx; on overshoot, vx is clamped to
            // the target.
            if ((ax > 0) == (targetVx - nowVx > 0)) {
                vx = nowVx
            }
            else {
                vx = targetVx
                if (targetVx == 0f) {
                    state = 1
                    if (manualStopping) {
                        manualStopping = false
                        // After a tap stop, the train restarts on its own once manualStopTimeout
                        // has run out.
                        startTimer = manualStopTimeout
                    }
                }
            }
        }
    }

    /**
     * Each van is placed at the sum of the earlier vans' attachX. With offsets 100 and 80, a third
     * van sits at 180, and endX becomes 180 plus its own attachX.
     */
    fun attachVan(newVan: Van) {
        var needX = 0f
        vans.forEach { needX += it.attachX }
        newVan.x = needX
        newVan.attached()
        container.addChild(newVan)
        vans.add(newVan)
        endX = needX + newVan.attachX
    }

    override fun doTap(e: DisplayEvent) {
        super.doTap(e)
        manualStopping = false
        if (targetVx == 0f) {
            start()
            releaseBoostStream(4000L)
        } else {
            // Deceleration is the base value or v²/(2·50·scale), whichever is larger, so the train
            // stops within about 50 scale units.
            ax = max(landscapeVectorScale * 0.0001f, (vx * vx) / (landscapeVectorScale * 50) / 2)
            targetVx = 0f
            manualStopping = true
            if (abs(vx / landscapeVectorScale) > 0.12) {
                releaseBoostStream(500L)
            }
        }
    }

    fun releaseBoostStream(releasingBoostSteamTimeout: Long) {
        // Stored before the flag is set, because the setter copies this value into the countdown.
        this.releasingBoostSteamTimeout = releasingBoostSteamTimeout
        releasingBoostSteam = true
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            for (van in vans) van.directionChange()
        }

    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            // Entering state 0 cancels a pending restart and any manual-stop bookkeeping.
            if (value == 0) {
                startTimer = -1
                manualStopping = false
            }
        }

    override fun start() {
        super.start()
        ax = preferredAx
        targetVx = preferredVx
    }

    override fun stop() {
        super.stop()
        targetVx = 0f
    }

    override fun tick(deltaMillis: Long) {
        super.tick(deltaMillis)
        if (state == 0) {
            tickSpeed(deltaMillis)
            // This early return also skips the exit check, the knock sound and the steam countdown
            // below.
            if (vx == 0f) return
        }

        if (state == 0) {
            tickMotion(deltaMillis)
            // Adding endX makes the exit wait until the last van is past the border.
            if (direction == 1 && x + endX < leftBorderX || direction == 2 && x - endX > rightBorderX) {
                exited()
            }

            tickKnockSound()
        } else {
            // The ignition countdown takes priority; startTimer runs only once no ignition is
            // pending.
            if (startIgnitionTimer != -1L) {
                startIgnitionTimer -= deltaMillis
                if (startIgnitionTimer < 0) {
                    startIgnitionTimer = -1L
                    ignite()
                }
            } else if (startTimer != -1L) {
                startTimer -= deltaMillis
                if (startTimer < 0) {
                    startTimer = -1L
                    start()
                }
            }
        }

        if (releasingBoostSteamTimer != -1L) {
            releasingBoostSteamTimer -= deltaMillis
            if (releasingBoostSteamTimer < 0) {
                releasingBoostSteamTimer = -1L
                releasingBoostSteam = false
            }
        }
    }

    private fun tickMotion(deltaMillis: Long) {
        x += vx * deltaMillis * directionSign
    }

    val isStopped: Boolean
        get() = state == 3 || state == 1
}
