/*
 * Shows a small spinning ball badge with an optional countdown label near a fixed season window,
 * starts a football game when tapped, and can pop a one-time hint tooltip on the HUD. Joining the
 * stage wires the day-change, tick and HUD-layout listeners, and leaving it unwires them.
 * refreshVisibility derives visibility, alpha and the label by comparing the current day with the
 * season bounds built in init. The tick listener spins the ball and also shows the pending hint
 * once hintTime passes; hintBubble then tracks that tooltip until its close signal or disposal
 * clears it.
 */
package app.pelsaLix

import app.ui3.ControlSkins
import app.football.FootballGame
import i18n.Strings
import java.util.Calendar
import kotlin.math.roundToInt
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.newGmtCalendar
import app.core2.nowMillis
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow as ShadowStyle
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import text2.TextField
import text2.TextFieldFactory
import app.texture.AssetHub
import app.time.DateTimeUtil
import app.time.DelayTimer
import app.tooltip.RsTooltip
import app.window.AppWindow
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions

class FootballWidget(private val window: AppWindow): BaseBadge() {
    // 0.25 degrees in radians, added to the ball rotation on every tick
    private val spinSpeed = 0.004363323f
    private val stageListener = TapListener()
    private val tmpPoint = Point3()
    private val momentModel = window.glModel.momentModel
    private val ticker = DelayTimer(16)
    private val ball: TextureSprite
    private val ballWidth: Float
    private val label: TextField
    private var eventActive = false
    private val seasonStart: Long
    private val seasonEnd: Long
    /**
     * Epoch millis at which the hint should appear, or -1 when no hint is pending; it is reset to
     * -1 as soon as the hint fires or the ball is tapped.
     */
    private var hintTime: Long = -1
    private var hintBubble: RsTooltip? = null

    private val tapHandler = object: TapListener.TapHandler() {
        override fun handle(event: DisplayEvent) {
            handleBallTap()
        }
    }

    private fun handleBallTap() {
        // Taps are ignored while the platform reports busy, so no game starts and no seen flag is
        // written.
        if (Platform.instance.isBusy()) return
        // A tap cancels a pending hint and tells an open bubble its fade is done, so the hint does
        // not appear after the ball has already been used.
        if (hintTime != -1L) {
            hintTime = -1
        }
        if (hintBubble != null) {
            hintBubble!!.onFadeDone()
        }
        val controller = window.gameController
        // A game starts only when none is running, so repeated taps do not stack games; the seen
        // flag is still posted to the worker thread on every accepted tap.
        if (controller.game == null) controller.startGame(FootballGame(window))
        getWorkerThread().post(FootballSeenAction)
    }

    private val afterLayoutListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (hintBubble == null) return
            // Assumes the widget has a parent container; if that parent is hidden, the bubble is
            // disposed instead of repositioned.
            if (!(parent as DisplayObjectContainer).isVisible) {
                hintBubble?.let {
                    it.dispose()
                    hintBubble = null
                    return
                }
            }
            positionHint()
        }
    }

    private val rotationListener = object : EventListener<Event> {
        override fun onEvent(eve: Event) {
            ball.rotation += spinSpeed
            // hintTime is cleared before the visibility check, so a hint that comes due while the
            // widget is hidden is dropped, not deferred.
            if (hintTime != -1L && nowMillis() > hintTime) {
                hintTime = -1
                if (isVisible) {
                    showHint()
                }
            }
        }
    }

    private val dayChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            refreshVisibility()
        }
    }

    private val hintClosedListener = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            // The bubble must still be set when its close signal arrives; only mode 2 also records
            // the football as seen.
            val bubble = hintBubble ?: throw IllegalStateException("Required value was null.")
            if (bubble.mode == 2) {
                getWorkerThread().post(FootballSeenFromHintAction)
            }
            hintBubble = null
        }
    }

    private object FootballSeenFromHintAction: ()->Unit {
        override fun invoke() {
            GameOptions.Football.isSeen = true
        }

    }

    private object FootballSeenAction: ()->Unit {
        override fun invoke() {
            GameOptions.Football.isSeen = true
        }

    }

    init {
        val atlas = AssetHub.instance.atlas
        ball = TextureSprite(atlas.findRegion("soccer-ball"))
        ball.name = "ball"
        // Centering the pivot makes ball.x and ball.y the ball's center, which the rotation,
        // layout and hint math all rely on.
        ball.pivotX = ball.width / 2
        ball.pivotY = ball.height / 2

        isInteractive = true
        stageListener.attach(this, tapHandler)

        val landscape = window.glView.pixiStage
        val uiContext = landscape.uiManager
        val factor = uiContext.scale

        minTouchWidth = 50 * factor
        minTouchHeight = minTouchWidth

        addChild(ball)

        val format = (landscape.sceneTracker.renderConfig as ControlSkins).getSmallFont()
        val label = TextFieldFactory.createTextField(format)
        label.text = "?"
        label.alignment = 0
        val shadow = ShadowStyle(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        label.shadow = shadow
        addChild(label)
        this.label = label
        addChild(this.label)

        // The ball is scaled so its height matches the font size, e.g. a 14-unit font and a
        // 28-pixel-tall region give scale 0.5; ballWidth is read after scaling and used for all
        // later layout.
        val labelH = format.size * 1f
        val scale = labelH / ball.height
        ball.scaleX = scale
        ball.scaleY = scale
        ballWidth = ball.width

        // Season bounds are fixed once on a GMT calendar and later compared with a moment taken in
        // the model's own time zone.
        val cal = newGmtCalendar()
        cal.set(Calendar.YEAR, 2022)
        cal.set(Calendar.MONTH, 10)
        cal.set(Calendar.DAY_OF_MONTH, 21)
        seasonStart = cal.timeMillis

        cal.set(Calendar.YEAR, 2022)
        cal.set(Calendar.MONTH, 11)
        cal.set(Calendar.DAY_OF_MONTH, 18)
        seasonEnd = cal.timeMillis
    }

    private fun positionHint() {
        val layer = window.glView.hud

        // ball bounds in the coordinates of the layer
        tmpPoint.set(ball.x - ball.width / 2, ball.y - ball.height / 2)
        // Because the pivot is centered, subtracting half the size gives the ball's top-left
        // corner; tmpPoint serves as both input and output for the two conversions.
        val globalPoint = this.localToGlobal(tmpPoint, tmpPoint)
        val localPoint = layer.globalToLocal(globalPoint, globalPoint)
        val rect = Rectangle(localPoint.x, localPoint.y, ball.width, ball.height)
        val bubble = hintBubble ?: throw IllegalStateException("Required value was null.")
        bubble.positionAt(rect)
    }

    private fun showHint() {
        // Any previous bubble is disposed first, so at most one tooltip exists at a time.
        hintBubble?.dispose()

        val bubble = RsTooltip()
        hintBubble = bubble
        bubble.setAlign(1)
        bubble.setMargin(0)
        bubble.setText(Strings.translate("Tap the ball to play"))
        bubble.setAutoHideDelay(5000L)
        bubble.invalidate()
        val layer = window.glView.hud
        val landscape = window.glView.pixiStage
        val format = (landscape.sceneTracker.renderConfig as ControlSkins).getTitleFont()
        bubble.fontStyle = format

        layer.addChild(bubble)
        positionHint()
        bubble.show()
        bubble.changeSignal.listen(hintClosedListener)
    }

    private fun refreshVisibility() {
        val moment = DateTimeUtil.nowAtOffset(momentModel.moment.timeZone)
        val daysLeft = DateTimeUtil.daysBetween(seasonStart, moment)
        val daysPassed = DateTimeUtil.daysBetween(seasonEnd, moment)

        // Trace: daysLeft 2 gives eventStarting, full alpha and label "2"; daysLeft 0 with
        // daysPassed 0 or more gives inSeason, alpha 0.6 and no label; any other combination hides
        // both ball and label.
        val inSeason = daysLeft <= 0 && daysPassed >= 0
        val eventStarting = daysLeft > 0 && daysLeft <= 3f
        eventActive = inSeason || eventStarting
        val visible = inSeason || eventStarting
        ball.isVisible = visible
        if (visible) {
            ball.alpha = 1f
            if (inSeason) {
                ball.alpha = 0.6f
            }
        }
        label.isVisible = eventStarting
        if (eventStarting) {
            label.text = daysLeft.toString()
        }
        invalidate()
    }

    override fun doDispose() {
        stageListener.detach()
        hintBubble?.let {
            it.dispose()
            hintBubble = null
        }
        super.doDispose()
    }

    override fun doLayout() {
        val uiContext = window.glView.pixiStage.uiManager
        val factor = uiContext.scale

        val innerMargin = 4 * factor

        // With factor 1 and ballWidth 20, the ball center lands at (18, 10) and the label's left
        // edge at 32, and the size becomes 28 plus the label width by 24; positions are rounded to
        // whole pixels.
        ball.x = (8 * factor + ballWidth / 2).roundToInt().toFloat()
        ball.y = (ballWidth / 2).roundToInt().toFloat()
        label.x = (ball.x + ballWidth / 2 + innerMargin).roundToInt().toFloat()
        label.y = (ball.y - label.height / 2).roundToInt().toFloat()

        setSize(ballWidth + 2 * innerMargin + label.width, ballWidth + innerMargin)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Everything added here is removed in doStageRemoved, so the ticker runs only while the
        // widget is on stage.
        momentModel.day.onChange.add(dayChangeListener)
        ticker.changeEvent.add(rotationListener)
        ticker.start()

        refreshVisibility()

        // The hint is scheduled one second after staging when logging is on, or when the football
        // is unseen and tutorials are complete.
        if (Config.logEnabled || (!GameOptions.Football.isSeen && GeneralOptions.areTutorialsComplete)) {
            hintTime = nowMillis() + 1000
        }

        window.glView.hud.onAfterLayout.add(afterLayoutListener)
    }

    override fun doStageRemoved() {
        window.glView.hud.onAfterLayout.remove(afterLayoutListener)
        momentModel.day.onChange.remove(dayChangeListener)
        ticker.changeEvent.remove(rotationListener)
        ticker.stop()
        super.doStageRemoved()
    }

    override fun start() {
        refreshVisibility()
    }

    override fun isEventActive(): Boolean = eventActive
}
