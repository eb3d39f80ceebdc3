/*
 * Runs a ball keep-up game panel in which the player drags a foot sprite to kick a falling ball,
 * counting hits as the score. onStart builds the foot, first ball, timer and slide-in animations.
 * The timer's tick listener feeds update in roughly 16 ms steps, which advances the ball, spawns
 * queued balls and spins the reserve-ball icons. onKick and onBallMissed drive scoring, difficulty
 * and lives until gameOver shows the start and share buttons, whose start action calls resetGame.
 * onStop reverses onStart and slides everything out, and runAction defers a callback until those
 * slides finish.
 */
package app.football

import app.core2.Analytics
import app.core2.getWorkerThread
import app.core2.nowMillis
import app.texture.AssetHub
import app.time.DelayTimer
import app.ui3.HeroBubble
import app.window.AppWindow
import i18n.Strings
import overlay.PanelBase
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.SlideController
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.getParent
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import text2.TextField
import text2.TextFieldFactory
import rs.lib.mp.gl.ui.Button2
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballGame(app: AppWindow) : PanelBase(app) {
    private lateinit var timer: DelayTimer
    private var lastTime = 0L
    /**
     * Callback held by runAction while stopped; onSlideFinished invokes it once every slide
     * controller is done.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var ball: Ball? = null
    lateinit var foot: Foot
    private lateinit var footRevealController: SlideController
    private var gameOver = false
    /**
     * Kicks in the current round; shown as the score and compared with highScore.
     */
    private var hits = 0L
    var score = ScalePreset()
    private var highScore = 0L
    /**
     * Ensures the "High Score" message is shown only once, the first time hits passes a non-zero
     * stored record.
     */
    private var highScoreAnnounced = false
    /**
     * Filled in onStart with the six reveal controllers; onStop hides them all and runAction waits
     * on them all.
     */
    private val slideControllers = ArrayList<SlideController>()
    /**
     * Lives for the current round including the ball in play, so 3 means two spare ball icons are
     * shown.
     */
    private var ballsLeft = 3
    /**
     * Time in nowMillis units when update should spawn the next ball; -1 means none is scheduled.
     */
    private var nextBallTime = -1L
    /**
     * Countdown of slide controllers runAction is still waiting on.
     */
    private var pendingSlides = -1
    /**
     * Reused scratch point for converting touch coordinates, avoiding an allocation on every move
     * event.
     */
    private val touchPoint = Point3()

    var uiScale: Float
    private val background: ColorSheet
    private val exitButton: Button2
    private val startButton: Button2
    private val startButtonReveal: SlideController
    private val bottomLeft: LayoutBox
    private val scoreText: TextField
    /**
     * Reserve-ball icons in the bottom-left box, each with its own spin rate in threshold.
     */
    private var spinningBalls: Array<ImageSlot>
    private val highScoreText: TextField
    private val shareButton: Button2
    private val shareButtonReveal: SlideController

    private val exitListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            finish()
        }
    }

    private val shareListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            getWorkerThread().post(ShareAction(this@FootballGame))
        }
    }

    private val startListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            resetGame()
        }
    }

    /**
     * Marks every motion event consumed; type 0 starts a drag, 2 moves it, and 1 ends it, which
     * currently does nothing.
     */
    private val motionListener = object : EventListener<DisplayEvent> {
        override fun onEvent(e: DisplayEvent) {
            e.consumed = true
            when (e.getType2()) {
                0 -> beginDrag(e)
                1 -> endDrag(e)
                2 -> dragMove(e)
            }
        }
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Measures real time since the previous tick so the simulation speed does not depend
            // on the timer's actual rate.
            val t = nowMillis()
            var dt = t - lastTime
            lastTime = t
            // a very large delta is replaced by a single frame
            if (dt > 250) {
                dt = 16L
            }
            if (dt <= 16) {
                update(dt)
            } else {
                // split a long frame into steps of about 16 ms
                val n = (dt / 16L).toFloat().roundToInt()
                val h = dt / n
                for (i in 0 until n) {
                    update(h)
                }
            }
        }
    }

    init {
        val atlas = AssetHub.instance.atlas
        val skin = app.glView.pixiStage.uiManager
        uiScale = skin.scale
        isInteractive = true
        background = ColorSheet()
        background.setColor(0x222222)
        background.setAlpha(0.4f)
        addChild(background)

        exitButton = Button2()
        // The three buttons start disabled here; nothing in this class enables them.
        exitButton.isEnabled = false
        exitButton.name = "game-button"
        exitButton.setText(Strings.localize("Exit"))
        exitButton.validate()
        exitButton.actionEvent.addListener(exitListener)
        addChild(exitButton)

        shareButton = Button2()
        shareButton.isEnabled = false
        shareButton.name = "game-button"
        shareButton.setText(Strings.localize("Share"))
        shareButton.validate()
        shareButton.actionEvent.addListener(shareListener)
        // Share and start buttons are not added as children yet; gameOver attaches them before
        // sliding them in.
        shareButtonReveal = SlideController(shareButton)

        startButton = Button2()
        startButton.isEnabled = false
        startButton.name = "game-button"
        startButton.setText(Strings.localize("Start"))
        startButton.actionEvent.addListener(startListener)
        startButtonReveal = SlideController(startButton)

        bottomLeft = LayoutBox()
        bottomLeft.name = "bottomLeft"
        val textFormat = skin.theme.largeFontStyle
        scoreText = TextFieldFactory.createTextField(textFormat)
        scoreText.setInteractive(false)
        scoreText.text = "0"
        scoreText.name = "score"
        scoreText.alignment = 0
        scoreText.setMultColor(0xffffff)
        bottomLeft.addChild(scoreText)
        val inset = 8 * uiScale
        var x = 0f
        var ballHeight = 0f
        val slots = ArrayList<ImageSlot>()
        for (i in 0 until 3) {
            val slot = ImageSlot()
            val ball = TextureSprite(atlas.findRegion("soccer-ball"))
            // Pivots are set before scaling and divided by the current scale so they stay at the
            // sprite's centre once scaled to 0.4.
            ball.pivotX = ball.width / 2 / ball.scale
            ball.pivotY = ball.height / 2 / ball.scale
            ball.scale = 0.4f
            // Advancing by the full width and then placing at x minus half width centres each icon
            // in its slot, with inset added as a gap between icons.
            x += ball.width
            ballHeight = ball.height
            slots.add(slot)
            ball.setX(x - ball.width / 2)
            // Icons sit one row below the score text, their centre half a ball height plus the
            // inset under it.
            ball.setY(scoreText.height + ballHeight / 2 + inset)
            ball.rotation = (Math.PI * 2 * Random.nextFloat().toDouble()).toFloat()
            x += inset
            bottomLeft.addChild(ball)
            slot.image = ball
            // Spin rate in radians per millisecond, 0.001 to 0.0015, so a 16 ms step turns an icon
            // by about 0.016 to 0.024 rad.
            slot.threshold = 0.001f + Random.nextFloat() * 0.0005f
        }
        spinningBalls = slots.toTypedArray()
        bottomLeft.setSize(150 * uiScale, scoreText.height + inset + ballHeight + inset)
        updateBallVisibility()
        addChild(bottomLeft)

        highScoreText = TextFieldFactory.createTextField(textFormat)
        highScoreText.setInteractive(false)
        highScoreText.text = ""
        highScoreText.name = "score"
        highScoreText.alignment = 0
        highScoreText.setMultColor(0xffffff)
        highScoreText.scale = 0.6f
        addChild(highScoreText)

    }

    /**
     * Converts the touch to panel coordinates and moves the foot only while it is active. The
     * position is shifted up and left by density multiples, then clamped: with width 400 and foot
     * width 80, x stays within 20 to 380, and y stays between 0 and height minus a quarter of the
     * foot height.
     */
    private fun moveFoot(e: DisplayEvent) {
        touchPoint.x = e.x
        touchPoint.y = e.y
        globalToLocal(touchPoint, touchPoint)
        if (foot.isActive()) {
            var x = touchPoint.x - 0.1f * Platform.density
            val y = touchPoint.y - 0.4f * Platform.density
            x = max(x, foot.sprite.width * 0.25f)
            x = min(x, width - foot.sprite.width * 0.25f)
            val newY = min(max(y, 0f), height - foot.sprite.height * 0.25f)
            foot.setPosition(x, newY)
            val b = ball
            // Asks the ball to kick whenever the foot's position y is under 0.5 after the move;
            // what counts as a hit is decided by Ball.kick.
            if (b != null && foot.position.y < 0.5) {
                b.kick()
            }
        }
    }

    private fun dragMove(e: DisplayEvent) {
        moveFoot(e)
    }

    private fun endDrag(e: DisplayEvent) {
    }

    private fun beginDrag(e: DisplayEvent) {
        e.consumed = true
        moveFoot(e)
    }

    private fun shareScore() {
        // Builds the shared text from localized labels, the stored high score and a download link,
        // then hands it to the window's share action.
        val text =
            "\u26BD " + Strings.localize("Football") + ", " + Strings.localize("High Score") + ": " + highScore + ", #" + Strings.localize("YoWindow Weather") + " " + StoreUtil.getShortDownloadFreeUrl()
        window.eventBus.shareAction.invoke(Strings.localize("YoWindow Weather"), text)
    }

    /**
     * Creates a fresh ball at the top centre, sized by the current difficulty ratio; the ball is
     * not interactive so touches reach the panel.
     */
    private fun spawnBall() {
        val atlas = AssetHub.instance.atlas
        val sprite = TextureSprite(atlas.findRegion("soccer-ball"))
        sprite.pivotX = sprite.width / 2 / sprite.scale
        sprite.pivotY = sprite.height / 2 / sprite.scale
        val ball = Ball(this, sprite)
        sprite.setInteractive(false)
        ball.setPivotX(sprite.width / 2)
        ball.setPivotY(ball.height)
        ball.setX(width / 2)
        ball.setY(0f)
        addChild(ball.getView())
        ball.setScale(score.ratio)
        this.ball = ball
    }

    /**
     * Starts a new round: clears hits, restores three lives, hides the high score line, slides the
     * start and share buttons out and the foot back in, and schedules the first ball one second
     * later.
     */
    private fun resetGame() {
        gameOver = false
        hits = 0L
        createMessage().let {
            it.getHero().text = Strings.localize("Start")
            it.show()
        }
        ballsLeft = 3
        updateBallVisibility()
        highScoreText.setVisible(false)
        shareButtonReveal.setStage(2)
        shareButtonReveal.play()
        startButtonReveal.setStage(2)
        startButtonReveal.play()
        foot.setPosition(width / 2, height - foot.sprite.height)
        foot.setActive(true)
        footRevealController.setStage(1)
        footRevealController.play()
        nextBallTime = nowMillis() + 1000
    }

    /**
     * Advances the ball, spawns a scheduled ball once its time has passed, and spins only the
     * visible reserve icons.
     */
    private fun update(dt: Long) {
        ball?.update(dt)
        if (nextBallTime != -1L) {
            if (nextBallTime < nowMillis()) {
                nextBallTime = -1L
                spawnBall()
            }
        }
        val n = spinningBalls.size

        for (i in 0 until n) {
            val o = spinningBalls[i]
            if (!o.image.isVisible) continue
            val distance = dt * o.threshold
            o.image.rotation = o.image.rotation + distance
        }
    }

    /**
     * Shows icon i only when i is below ballsLeft minus one: 3 lives show icons 0 and 1, and 1
     * life shows none.
     */
    private fun updateBallVisibility() {
        for (i in 0 until 3) {
            spinningBalls[i].image.setVisible(i < ballsLeft - 1)
        }
    }

    /**
     * Creates a message bubble centred on the panel; callers set its text and options and then
     * show it.
     */
    private fun createMessage(): HeroBubble {
        val hero = window.glView.pixiStage.uiManager.theme
        val bubble =
            HeroBubble(hero, this)
        bubble.setX2(width / 2f)
        bubble.setY2(height / 2f)
        return bubble
    }

    /**
     * Ends the round: logs the reached level, resets difficulty to preset 1, updates and persists
     * the record, shows the game over message and record, and slides the foot out and the start
     * and share buttons in.
     */
    private fun gameOver() {
        gameOver = true
        val data = HashMap<String, String?>()
        data["level"] = score.level.toString()
        Analytics.logEvent("game_football_lost", data)
        score.applyPreset(1)
        // A local copy of hits is used for the comparison, while the posted block reads the field
        // at the time it runs.
        val hits = hits
        if (hits > highScore) {
            highScore = hits
            // Saving and the prize check run on the worker thread. The prize is granted only once
            // per stored options, only above 100 hits and only for a free license, and it restarts
            // the trial before firing the prize action.
            getWorkerThread().post {
                val o = GameOptions.Football
                o.highScore = highScore
                if (this@FootballGame.hits <= 100) return@post
                val yo = YoModel
                if (!yo.licenseManager.isFree || o.isPrizeGranted) return@post
                o.isPrizeGranted = true
                yo.licenseManager.resetTrialStart()
                window.eventBus.prizeAction.invoke()
            }
        }
        createMessage().let {
            it.setDuration(2000)
            it.getHero().text = Strings.localize("Game Over")
            it.show()
        }
        highScoreText.text = Strings.localize("High Score") + " " + highScore
        val hasHighScore = highScore != 0L
        highScoreText.setVisible(hasHighScore)
        if (hasHighScore) {
            // Places the record line centred at the bottom edge, pivoted at its bottom centre, 4
            // units up; doLayout uses the same placement.
            val o = 4 * uiScale
            highScoreText.setX(width / 2f)
            highScoreText.setY(height - o)
            highScoreText.setPivotX(highScoreText.width / 2)
            highScoreText.setPivotY(highScoreText.height)
        }
        foot.setActive(false)
        footRevealController.setStage(2)
        footRevealController.play()
        // Buttons are attached on the first game over only, then validated so their sizes are
        // current before layout runs.
        if (startButton.getParent() == null) addChild(startButton)
        startButton.validate()
        if (shareButton.getParent() == null) addChild(shareButton)
        shareButton.validate()
        invalidate()
        apply()

        shareButtonReveal.setStage(1)
        shareButtonReveal.play()
        startButtonReveal.setStage(1)
        startButtonReveal.play()
    }

    /**
     * Runs the pending callback once the countdown reaches zero; checkNotNull throws if no
     * callback was stored.
     */
    private fun onSlideFinished() {
        this.pendingSlides--
        if (this.pendingSlides > 0) return
        checkNotNull(pendingCallback).invoke()
    }

    /**
     * Plays a sound through the landscape sound handle, skipping silently when there is none. Pan
     * maps x across the panel from -1 at the left edge to 1 at the right, and NaN centres it;
     * volume is scaled by 0.04, so 10 becomes 0.4.
     */
    fun playSound(name: String, volume: Float, x: Float) {
        val guide = window.glView.hud.landscapeContext.soundHandle
            ?: return
        val n = if (!x.isNaN()) 2 * (x / width.toFloat()) - 1 else 0f
        guide.play("yolib/" + name, 0.04f * volume, n, 0)
    }

    /**
     * Detaches every listener added in onStart and stops the timer, then slides all controlled
     * views and any remaining ball out. isStopped is set so later runAction calls wait for these
     * slides.
     */
    override fun onStop() {
        startButton.actionEvent.removeListener(startListener)
        shareButton.actionEvent.removeListener(shareListener)
        exitButton.actionEvent.removeListener(exitListener)
        if (Platform.FeatureFlags.isEnabled()) {
            getWorkerThread().post {
                if (isDisposed) return@post
                window.eventBus.resumeAction.invoke()
            }
        }
        timer.stop()
        timer.changeEvent.removeListener(tickListener)
        isStopped = true
        for (i in 0 until slideControllers.size) {
            val c = slideControllers[i]
            c.setStage(2)
            c.play()
        }
        onMotion.removeListener(motionListener)
        ball?.let {
            val c = SlideController(it.getView())
            c.attachTo(this)
            c.setStage(2)
            c.play()
        }
    }

    /**
     * Logs the start, shows the "Score 100 points" goal for five seconds, then starts a 16 ms
     * timer with lastTime reset so the first tick's delta is small.
     */
    override fun onStart() {
        val data = HashMap<String, String?>()
        data["action"] = "start"
        Analytics.logEvent("game_football", data)
        if (Platform.FeatureFlags.isEnabled()) {
            getWorkerThread().post {
                if (isDisposed) return@post
                if (window.isDisposing) return@post
                window.eventBus.startAction.invoke()
            }
        }
        val guide = window.glView.pixiStage.uiManager
        val scale = guide.scale
        val atlas = AssetHub.instance.atlas
        createMessage().let {
            it.setScaleTo(3f)
            it.setDuration(5000)
            it.getHero().text = Strings.localizeFormat("Score {0} points", "100")
            it.show()
        }

        background.setAlpha(0.4f)
        onMotion.addListener(motionListener)
        timer = DelayTimer(16)
        lastTime = nowMillis()
        timer.changeEvent.addListener(tickListener)
        timer.start()
        val footImage = TextureSprite(atlas.findRegion("soccer-shoe"))
        footImage.setInteractive(false)
        addChild(footImage)
        foot = Foot(this, footImage)
        // Foot pivot is 15 scaled units down from the sprite's top, centred horizontally in
        // unscaled units.
        foot.pivotY = 15 * scale
        footImage.setPivotX(footImage.width / 2 / footImage.scale)
        footImage.setPivotY(foot.pivotY)
        footRevealController = SlideController(foot.sprite)
        // The stored record must be loaded before the first comparison in onKick or gameOver.
        highScore = GameOptions.Football.highScore
        updateScoreText()
        invalidate()
        apply()
        spawnBall()
        // Order only matters for iteration; all six are attached and slid in with stage 1, the
        // stage onStop and resetGame use with 2 to hide.
        slideControllers.add(SlideController(exitButton))
        slideControllers.add(SlideController(bottomLeft))
        slideControllers.add(SlideController(highScoreText))
        slideControllers.add(footRevealController)
        slideControllers.add(startButtonReveal)
        slideControllers.add(shareButtonReveal)
        val n = slideControllers.size
        for (i in 0 until n) {
            val c = slideControllers[i]
            c.attachTo(this)
            c.setStage(1)
            c.play()
        }
    }

    /**
     * Runs the callback at once while the game is active; after onStop it waits for every slide
     * controller, counting stopped ones immediately and others when their event fires once.
     */
    override fun runAction(callback: () -> Unit) {
        if (!isStopped) {
            callback()
            return
        }
        this.pendingCallback = callback
        val n = slideControllers.size
        this.pendingSlides = n
        for (i in 0 until n) {
            val c = slideControllers[i]
            if (!c.isPlaying()) {
                onSlideFinished()
                continue
            }
            c.getEvent().once(object : EventListener<Any> {
                override fun onEvent(event: Any?) {
                    onSlideFinished()
                }
            })
        }
    }

    override fun doLayout() {
        background.setSize(width, height)
        // The window's surface width is used as a vertical offset for the top buttons.
        var y2 = window.surfaceWidth.toFloat()

        val marginX = 8f
        exitButton.setX((marginX * uiScale).roundToInt().toFloat())
        exitButton.setY((marginX * uiScale + y2).roundToInt().toFloat())
        shareButton.validate()
        shareButton.setX(
            (width.toFloat() - shareButton.width - marginX * uiScale).roundToInt().toFloat()
        )
        shareButton.setY((y2 + marginX * uiScale).roundToInt().toFloat())
        startButton.setX((width / 2 - startButton.width / 2).toFloat())
        startButton.setY(height.toFloat() - startButton.height - 40 * uiScale)
        bottomLeft.setX(10 * uiScale)
        bottomLeft.setY(height - bottomLeft.height)
        val o4 = 4 * uiScale
        highScoreText.setX((width.toFloat() / 2))
        highScoreText.setY(height - o4)
        highScoreText.setPivotX(highScoreText.width / 2)
        highScoreText.setPivotY(highScoreText.height)
        // Every layout pass re-centres the foot near the bottom edge, overriding any dragged
        // position.
        foot.setPosition((width / 2).toFloat(), (height - foot.sprite.height))
    }

    /**
     * Removes whichever ball is current, not necessarily the argument, and stops here if the round
     * is already over.
     */
    fun onBallMissed(ball: Ball) {
        val b = this.ball
        if (b != null) {
            b.stop()
            removeChild(b.getView())
            this.ball = null
        }
        if (gameOver) return
        ballsLeft--
        updateBallVisibility()
        val volume: Float
        val soundName: String
        if (ballsLeft > 0) {
            volume = 1f
            // Picks "man_gasp-01" or "man_gasp-02" at random while lives remain; losing the last
            // ball plays a louder "bus_ouch" instead.
            soundName = "man_gasp-0" + ((2 * Random.nextFloat()).toInt() + 1)
        } else {
            volume = 10f
            soundName = "bus_ouch"
        }
        playSound(soundName, volume, Float.NaN)
        // With lives left, a new ball is queued one second later; otherwise the round ends.
        if (ballsLeft > 0) {
            nextBallTime = nowMillis() + 1000
            return
        }
        gameOver()
    }

    /**
     * Counts a hit and chooses an optional message: "You won!" at exactly 100 hits, or "High
     * Score" once after passing a non-zero record.
     */
    fun onKick() {
        hits++
        val v = hits
        var text: String? = null
        if (v == 100L) {
            text = Strings.localize("You won!")
            val data = HashMap<String, String?>()
            data["action"] = "prize_score"
            Analytics.logEvent("game_football", data)
        } else {
            val hs = highScore

            if (v > hs && (hs != 0L) && !highScoreAnnounced) {
                highScoreAnnounced = true
                text = Strings.localize("High Score")
            }
        }
        updateScoreText()
        // Every tenth hit raises the difficulty level and rescales the ball; if no other message
        // was chosen, the hit count itself is shown, so hit 20 shows "20" while hit 100 keeps "You
        // won!".
        if (hits % 10 == 0L) {
            text = text ?: "" + hits
            score.applyPreset(score.level + 1)
            checkNotNull(ball).setScale(score.ratio)
        }
        // Each message comes with applause at volume 10, that is 0.4 after playSound's scaling.
        if (text != null) {
            createMessage().let {
                it.setScaleTo(5f)
                it.getHero().text = text
                it.show()
            }
            playSound("bus_applause", 10f, Float.NaN)
        }
    }

    /**
     * Wraps shareScore as a plain function object so it can be posted to the worker thread.
     */
    private class ShareAction(private val game: FootballGame) : () -> Unit {
        override fun invoke() {
            game.shareScore()
        }
    }

    private fun updateScoreText() {
        scoreText.text = "" + hits
    }

    companion object
}
