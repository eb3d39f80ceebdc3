/*
 * Builds and animates a steam locomotive's display from named parts of the locomotive container,
 * placing the engine armature, engineer and headlight scaled by the landscape's vector scale.
 * Adding it to the stage creates the smoke and steam puff emitters and subscribes to the train's
 * boost-steam event. Removing it from the stage unsubscribes and disposes the emitters. Each tick
 * sets the armature speed and wheel rotation from the train's horizontal speed and lowers the
 * steam level, while doUpdateLight tints every part with one shared colour matrix, lightCt.
 */
package yo.lib.gl.town.train

import dragonBones.Armature
import app.core2.DirectionMath
import app.render.Vector2
import landscape.LandscapeContextDelta
import particle.PuffEmitter
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import app.texture.AssetHub
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class SteamerLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    private val locoContainer: DisplayObjectContainer,
    private var engineArmature: Armature,
    engineer: Man,
    private val headlight: DisplayObject
) : Locomotive(train, landscapeView, locoContainer) {
    private var smoke: PuffEmitter? = null
    /**
     * Assigned only in addSteam, so any method that reads it before doStageAddedBeforeLight
     * throws, as lateinit requires.
     */
    private lateinit var steam: PuffEmitter
    private val body: DisplayObjectContainer
    private val colorDob: DisplayObjectContainer
    private val tender: DisplayObjectContainer
    private val tenderColor: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val wheel3: DisplayObjectContainer
    /**
     * Starts as the identity matrix, is refilled by context.updateColorTransform in doUpdateLight,
     * and is then applied to every body part, the engine armature and the steam.
     */
    private val lightCt: FloatArray
    /**
     * Runs from 1 downward: updateSteam turns it into intensity, speed and alpha, and tick lowers
     * it by 0.001 per millisecond, resetting it to 1 once it drops below zero.
     */
    private var steamLevel: Float
    private val onBoostSteamChange: EventListener<Boolean>
    override val hornSoundPath: String = "train/train_horn_01"
    override val hornVolume: Float = 1f

    // locomotive animation
    private var wheel3RotatedPart: DisplayObjectContainer
    override val engineSoundPath: String = "train/steam_engine_loop.ogg"
    override val maxEngineVolume: Float = 0.09f

    init {
        // Each cast is non-null, so construction throws if a named child is missing or is not a
        // container.
        body = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
        colorDob = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
        tender = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
        tenderColor = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
        top = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
        wheel3 = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
        lightCt = ColorMatrixUtil.createIdentity()
        steamLevel = 1f
        engineArmature.animation.gotoAndPlay("default")
        // A starting value only, since tick sets the time scale from the train speed on every
        // frame.
        engineArmature.animation.setTimeScale(1f)
        val scale = landscapeView.vectorScale
        val engineDisplay = engineArmature.getDisplay()
        engineDisplay.x = -25.8f * scale
        engineDisplay.y = -157.35f * scale
        // Inserts the engine just below the current last child, so that topmost child stays drawn
        // above the engine.
        locoContainer.addChildAt(engineDisplay, locoContainer.children.size - 1)
        wheelRadius = 18.725f * scale
        attachX = 471f * scale
        readWheels(locoContainer)
        wheel3RotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer
        engineer.autodispose = true
        // Index 0 puts the engineer behind every other locomotive part.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * scale
        engineer.y = -65 * scale
        headlight.x = 30 * scale
        headlight.y = -74 * scale
        headlight.name = "head_light"
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
        // A true event turns boosting on, refills the steam level and plays the steam sound. A
        // false event only refills the level, leaving isBoosting to be cleared by tick, and a null
        // event is ignored.
        onBoostSteamChange = object : EventListener<Boolean> {
            override fun onEvent(e: Boolean?) {
                if (e != null) {
                    if (e) {
                        steam.isBoosting = e
                        setSteamLevel(1f)
                        train.startSound("train/train_steam")
                    } else {
                        setSteamLevel(1f)
                    }
                }
            }
        }
    }

    /**
     * Reuses the train parent's named smoke container if there is one, else creates it, and adds
     * it to the parent in both cases.
     */
    private fun addSmoke() {
        val parent = checkNotNull(train.parent)
        var smokePuffContainer = parent.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (smokePuffContainer == null) {
            smokePuffContainer = DisplayObjectContainer()
            smokePuffContainer.name = "smokePuffContainer"
        }
        parent.addChild(smokePuffContainer)
        val pool = checkNotNull(AssetHub.getInstance().resources.landscapeShareTask.spriteTree)

        // The offsets 47 and -120 are scaled like the locomotive's other parts.
        smoke = PuffEmitter(pool.requireTextures("Puff2"), smokePuffContainer)
        smoke!!.x = 47 * landscapeVectorScale
        smoke!!.y = -120 * landscapeVectorScale
        val mat = smoke!!
        val s = 1 * landscapeVectorScale
        mat.scaleX = s
        mat.scaleY = s
        locoContainer.addChildAt(smoke!!, 0)
        smoke!!.setTemperature(temperature)
        smoke!!.setWindSpeed(safeWindSpeed)
        smoke!!.restart()
        smoke!!.setPlay(isPlay)
    }

    /**
     * Uses the same container lookup as addSmoke, but with its own named container for steam.
     */
    private fun addSteam() {
        val parent = checkNotNull(train.parent)
        var steamPuffContainer = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (steamPuffContainer == null) {
            steamPuffContainer = DisplayObjectContainer()
            steamPuffContainer.name = "steamPuffContainer"
        }
        parent.addChild(steamPuffContainer)
        val pool = checkNotNull(AssetHub.getInstance().resources.landscapeShareTask.spriteTree)

        steam = PuffEmitter(pool.requireTextures("Puff2"), steamPuffContainer)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        val s = 1 * landscapeVectorScale
        steam.scaleX = s
        steam.scaleY = s
        /** src left or right  */
        val srcL = DirectionMath.getSign(train.direction) * -200f
        steam.xVel = srcL
        steam.yVel = 0f
        updateSteam()
        locoContainer.addChildAt(steam, 0)
        steam.setTemperature(temperature)
        steam.setWindSpeed(safeWindSpeed)
        steam.isBoosting = false
        steam.setPlay(isPlay)
        // If a boost is already running when the locomotive reaches the stage, steam starts at
        // once at full intensity.
        if (train.releasingBoostSteam) {
            steam.restart()
            steam.isBoosting = true
            steam.intensity = 1f
        }
    }

    /**
     * A NaN wind speed becomes 0 before it reaches the emitters.
     */
    private val safeWindSpeed: Float
        get() {
            var value = context.windSpeed
            if (value.isNaN()) value = 0f
            return value
        }

    private fun setSteamLevel(value: Float) {
        // Skips the update for an unchanged value, but NaN never equals itself, so a NaN value
        // always runs updateSteam.
        if (steamLevel == value) return
        steamLevel = value
        updateSteam()
    }

    private fun updateSteam() {
        steam.intensity = steamLevel * 1
        steam.minInterval = 500L
        steam.maxInterval = 800L
        steam.sizeRange = Vector2(10f, 48f)
        // At level 1 the base is 0.75 and the spread is 0.75/100*100 = 0.75, giving a speed range
        // of 0 to 1.5. At level 0 the range is 0 to 0.5, while alpha falls from 0.4 to 0.2.
        val baseSpeed = steamLevel * 0.5f + 0.25f
        val percent = 100f
        val speedSpread = baseSpeed / percent * percent
        steam.speedRange = Vector2(baseSpeed - speedSpread, baseSpeed + speedSpread)
        steam.alphaScale = steamLevel * 0.2f + 0.2f
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        smoke?.let {
            it.setTemperature(temperature)
            it.setWindSpeed(safeWindSpeed)
        }
        // Unlike smoke, steam is not null-checked and must already exist.
        steam.setTemperature(temperature)
        steam.setWindSpeed(safeWindSpeed)
        super.doLandscapeContextChange(delta)
    }

    override fun doPlayChange(value: Boolean) {
        smoke?.setPlay(value)
        steam.setPlay(value)
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        addSmoke()
        addSteam()
        // Subscribes after addSteam, so the listener never sees steam unassigned.
        train.onBoostSteamChange.add(onBoostSteamChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        train.onBoostSteamChange.remove(onBoostSteamChange)
        // Each emitter is disposed only if it is not already disposed.
        smoke?.let { if (!it.isDisposed) it.dispose() }
        if (!steam.isDisposed)
            steam.dispose()
    }

    override fun doUpdateLight() {
        if (stage == null) return

        // The light distance is the depth divided by the projector's focal length.
        val lightDist = worldZ / landscapeView.projector.focalLength
        context.updateColorTransform(lightCt, lightDist)
        smoke?.let {
            val smokeDo = it.getDisplay()
            val ct = smokeDo.requestColorTransform()
            // Smoke first gets a fixed colour and is then multiplied by the light matrix, with the
            // result written back into ct.
            ColorMatrixUtil.setColor(ct, 7236968)
            ColorMatrixUtil.multiplyMatrices(ct, lightCt, ct)
            smokeDo.applyColorTransform()
        }
        steam.getDisplay().setColorTransform(lightCt)
        body.setColorTransform(lightCt)
        colorDob.setColorTransform(lightCt)
        tender.setColorTransform(lightCt)
        tenderColor.setColorTransform(lightCt)
        top.setColorTransform(lightCt)
        engineArmature.getDisplay().setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        wheel3.setColorTransform(lightCt)
        // The headlight shows only at night and gets its own "light" transform at the same
        // distance.
        headlight.isVisible = context.isNight()
        if (headlight.isVisible) {
            val headLightCt = headlight.requestColorTransform()
            context.updateColorTransform(headLightCt, lightDist, "light")
            headlight.applyColorTransform()
        }
    }

    override fun tick(dt: Long) {
        // A speed of 0.05 plays the armature at normal rate, and a speed of 0 freezes it.
        engineArmature.animation.setTimeScale(train.vx / 0.05f)
        if (isPlay) {
            engineArmature.advanceTime(dt)
        }
        // Every wheel turns by the same angle: the distance moved in dt times dxToAngleFactor,
        // with its sign reversed.
        val chassisX = -(train.vx * dt.toFloat()) * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation = it.rotation + chassisX }
        wheel2RotatedPart?.let { it.rotation = it.rotation + chassisX }
        wheel3RotatedPart.rotation = wheel3RotatedPart.rotation + chassisX
        if (steam.isEmitting() && !train.releasingBoostSteam && !steamLevel.isNaN()) {
            // With dt 16 the level falls by 0.016, so steam starting at 1 runs for about 1000 ms.
            // When it drops below zero, the level is reset to 1 and boosting stops.
            val steamLevel = steamLevel - dt * 0.001f
            setSteamLevel(steamLevel)
            steam.intensity = steamLevel * 1
            if (steamLevel < 0f) {
                setSteamLevel(1f)
                steam.isBoosting = false
            }
        }
        super.tick(dt)
    }

    private val temperature: Float
        get() = context.weather.temperature.getValue()
}
