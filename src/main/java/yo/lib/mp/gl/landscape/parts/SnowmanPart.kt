/*
 * Shows a snowman that appears only in winter while there is snow, and that is built up step by
 * step through December. createPart makes the sprite, a local-time monitor that fires "sleep" at
 * 20.0 and "wake" at 9.0, the eye blink players and the listeners. onPartAdded runs update, and
 * onPartRemoving detaches the listeners and stops the timer. Awake eyes blink on a one-shot timer
 * that is restarted with a random delay after each tick. While the monitor reports sleep, the
 * timer is stopped.
 */
package yo.lib.mp.gl.landscape.parts

import app.core2.Config
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SpriteTree
import landscape.LandscapeContextDelta
import app.time.DateTimeUtil
import app.time.DelayTimer
import app.time.IsoDateFormat
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import yo.lib.mp.gl.landscape.core.PreloadedLandscapePart
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setVisible

class SnowmanPart(name: String, parentName: String? = null) : PreloadedLandscapePart("landscape/share/snowman", name, parentName) {
    /**
     * Shared blink timer. The listener added in createPart re-arms it after every tick.
     */
    private val timer = DelayTimer(1000, 1)
    private lateinit var sleepMonitor: LocalTimeMonitor
    private var leftEyeBlink: MovieClipPlayer? = null
    private var rightEyeBlink: MovieClipPlayer? = null

    init {
        distance = 20.0f
    }

    /**
     * Cancels before starting so that the new delay of 1.5 to 4 seconds takes effect at once.
     */
    private fun randomizeTimer() {
        val delay = RandomUtils.randomFloat(1500f, 4000f).toLong()
        timer.setDelay(delay)
        timer.cancel()
        timer.start()
    }

    /**
     * Without both eye players, nothing can blink, so the timer is stopped.
     */
    private fun updateEyeBlink() {
        val isSleep = sleepMonitor.getCurrentState() == "sleep"
        val leftEye = leftEyeBlink
        val rightEye = rightEyeBlink
        if (leftEye == null || rightEye == null) {
            timer.stop()
            return
        }
        if (isSleep) {
            // While asleep, both eyes jump to frame 11 and play from there, and blinking stops.
            leftEye.movieClip.gotoFrame(11)
            leftEye.setPaused(false)
            rightEye.movieClip.gotoFrame(11)
            rightEye.setPaused(false)
            timer.stop()
            return
        }

        // When awake, the eyes return to the start, and the timer resumes only while playing.
        leftEye.gotoStart()
        rightEye.gotoStart()
        if (isPlay && !timer.isRunning) {
            timer.start()
        }
    }

    /**
     * Chooses a build level from 1 to 7 and shows the pieces up to that level. Outside December
     * the level stays 7, so the snowman is complete. In December it counts days from six days
     * before December 24, plus one, then clamps to 1..7. Example: level 4 shows button2, the head,
     * button1 and button3, but hides the eyes, smile, hands, nose and hat.
     */
    private fun updateVisibility() {
        val context = context
        val moment = context.moment.getLocalTime()

        var level = 7
        val month = DateTimeUtil.getMonth(moment)
        if (month + 1 == 12) {
            val timeZone = context.moment.timeZone
            var h = IsoDateFormat.currentCalendar()
            h.clear()
            h.setTimeMillis(DateTimeUtil.nowAtOffset(timeZone))
            // December 24 (month field 2, day field 5)
            h.set(2, 11)
            h.set(5, 24)
            // With the override or tracking on, the target date is taken from a fresh current
            // calendar instead of the one set from the time zone offset.
            if (winterOverride || Config.trackingEnabled) {
                h = IsoDateFormat.currentCalendar()
                h.set(2, 11)
                h.set(5, 24)
            }
            // 518400000 ms is six days
            val daysBetween = DateTimeUtil.daysBetween(moment, h.timeMillis - 518400000L) + 1
            level = daysBetween.toInt()
        }

        // The winter override always forces the full snowman.
        level = if (winterOverride) 7 else level
        level = Math.min(7, Math.max(1, level))

        val container = part ?: error("Required value was null.")
        val head = container.getChildByName("head") as DisplayObjectContainer
        var visible = false
        visible = (level >= 2)
        container.getChildByName("button2").setVisible(visible)
        visible = (level >= 3)
        head.setVisible(visible)
        container.getChildByName("button1").setVisible(visible)
        visible = (level >= 4)
        container.getChildByName("button3").setVisible(visible)
        visible = (level >= 5)
        head.getChildByName("leftEye").setVisible(visible)
        head.getChildByName("rightEye").setVisible(visible)
        head.getChildByName("smile").setVisible(visible)
        visible = (level >= 5)
        container.getChildByName("leftHand").setVisible(visible)
        visible = (level >= 5)
        container.getChildByName("rightHand").setVisible(visible)
        visible = (level >= 6)
        head.getChildByName("nose").setVisible(visible)
        visible = (level >= 7)
        container.getChildByName("hat").setVisible(visible)
        updateEyeBlink()
    }

    /**
     * On each timer tick, both eyes rewind, end at frame 11 without wrapping and are set paused,
     * and the next tick is scheduled. The right eye must exist whenever the left does.
     */
    private val timeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val leftEye = leftEyeBlink
            if (leftEye != null) {
                leftEye.gotoStart()
                leftEye.setEndFrame(11)
                leftEye.setPaused(true)
                leftEye.wrap = false
                val rightEye = rightEyeBlink ?: error("Required value was null.")
                rightEye.gotoStart()
                rightEye.setEndFrame(11)
                rightEye.setPaused(true)
                rightEye.wrap = false
            }
            randomizeTimer()
        }
    }

    /**
     * The timer runs only while playing, with the part present and not asleep.
     */
    private fun updateTimerState() {
        if (part == null) {
            return
        }
        val isSleep = sleepMonitor.getCurrentState() == "sleep"
        if (isPlay && part != null && !isSleep) {
            timer.start()
        } else {
            timer.stop()
        }
    }

    private fun update() {
        if (part == null) {
            return
        }
        updateVisibility()
        updateLight()
        updateTimerState()
    }

    private fun updateLight() {
        val container = part ?: return
        val distance = distance
        val team = "snow"
        setDistanceColorTransform(container, distance, team)
    }

    /**
     * Sleep and wake events switch between closed eyes and blinking.
     */
    private val sleepListener = object : EventListener<LocalTimeEvent> {
        override fun onEvent(e: LocalTimeEvent) {
            updateEyeBlink()
        }
    }

    /**
     * A change in snow state re-checks attachment, which adds or removes the snowman as isReady
     * changes.
     */
    private val weatherListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            refreshAttachment()
        }
    }

    override fun doDispose() {
        if (this::sleepMonitor.isInitialized) {
            sleepMonitor.dispose()
        }
        leftEyeBlink?.dispose()
        leftEyeBlink = null
        rightEyeBlink?.dispose()
        rightEyeBlink = null
        super.doDispose()
    }

    /**
     * Season or full changes may add or remove the part and then relight it. Light-only changes
     * relight it only when the part exists.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.season) {
            refreshAttachment()
            updateLight()
        } else if (part == null) {
            return
        } else {
            if (delta.light) {
                updateLight()
            }
        }
    }

    /**
     * Undoes the subscriptions made in createPart, so a later createPart does not add them a
     * second time.
     */
    override fun onPartRemoving() {
        timer.changeEvent.remove(timeListener)
        timer.stop()
        sleepMonitor.changeEvent.remove(sleepListener)
        context.snowState.onChange.remove(weatherListener)
    }

    /**
     * Can run more than once, so any previous monitor and eye players are disposed before they are
     * replaced.
     */
    override fun createPart(spriteTree: SpriteTree): DisplayObjectContainer {
        val container = spriteTree.createByKey("Snowman") as DisplayObjectContainer
        val sleepMonitor = LocalTimeMonitor(context.moment)
        val list = ArrayList<LocalTimeEvent>()
        list.add(LocalTimeEvent(20.0f, "sleep"))
        list.add(LocalTimeEvent(9.0f, "wake"))
        sleepMonitor.setEvents(list)
        if (this::sleepMonitor.isInitialized) {
            this.sleepMonitor.dispose()
        }
        this.sleepMonitor = sleepMonitor
        context.snowState.onChange.add(weatherListener)
        container.setScaleX(scale)
        container.setScaleY(scale)
        timer.changeEvent.add(timeListener)
        sleepMonitor.changeEvent.add(sleepListener)
        val head = container.getChildByName("head") as DisplayObjectContainer
        val leftEyeClip = head.getChildByName("leftEye") as MovieClip
        val rightEyeClip = head.getChildByName("rightEye") as MovieClip
        // Eye frame rate shrinks with the scale factor: a factor of 2 gives 15 fps.
        val fps = (30.0f / Config.scaleFactor).toInt()
        val leftEye = MovieClipPlayer(leftEyeClip)
        leftEye.setFps(fps)
        leftEyeBlink?.dispose()
        leftEyeBlink = leftEye
        val rightEye = MovieClipPlayer(rightEyeClip)
        rightEye.setFps(fps)
        rightEyeBlink?.dispose()
        rightEyeBlink = rightEye
        return container
    }

    /**
     * The snowman appears only when attached, in the "winter" season and with snow present.
     */
    override fun isReady(): Boolean {
        return isAttached && context.getDay().seasonId == "winter" && context.snowState.haveSnow()
    }

    override fun onPartAdded() {
        update()
    }

    override fun doPlay(flag: Boolean) {
        updateTimerState()
    }

    companion object {
        /**
         * Shared by every snowman instance. It forces the complete snowman and changes how the
         * December target date is computed.
         */
        private var winterOverride = false

        fun applyWinterOverride(value: Boolean) {
            winterOverride = value
        }
    }
}
