/*
 * Draws an animated water or ice surface over a landscape as one shader quad. doInit reads the
 * manifest's water config and picks the kind: ice when the season id is "winter" and ice is
 * enabled, liquid otherwise. It then fills the params arrays and creates the framebuffer, the
 * dummy textures and, when interactive, the ripple simulations. updateParams reacts to sky,
 * landscape and weather changes by recomputing wind, fog, sun and color values, and
 * setWindStrength rewrites the wave entries of the params arrays. doRender advances the time
 * offsets, sends those arrays as uniforms, binds textures to fixed units and draws a quad clipped
 * to the water mask.
 */
package water

import app.core2.logInfo
import app.core2.nowMillis
import environment.FogModel
import landscape.LandscapeContext
import rs.lib.mp.gl.core.Framebuffer
import app.render.GL
import render.TexelData
import app.render.Matrix2
import app.render.ScreenQuad
import app.render.ShaderProgram
import app.render.Vector2
import app.render.Vector3
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AtlasFactory
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureTask
import app.sky.SkyModel
import app.texture.AppdataTextureTask
import app.util2.Interpolation
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.WaterConfig
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import app.render.add
import app.render.addScalar
import app.render.divide
import app.render.getW
import app.render.getX
import app.render.getXYZ
import app.render.getXZ
import app.render.getY
import app.render.getZ
import app.render.multiply
import app.render.multiplyScalar
import app.render.scale
import app.render.setW
import app.render.setX
import app.render.setY
import app.render.setZ
import app.render.subtract
import app.render.subtractScalar
import app.render.swap

class WaterLayer(val landscapeView: LandscapeView) : ShaderDrawable() {
    /**
     * Each index is a slot in the textures array; NUM is not a texture but the array size, so
     * slots 0 to 3 exist.
     */
    enum class TextureKind(val index: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4)
    }

    /**
     * UNKNOWN holds only until the first selectWaterType call, which always sets LIQUID or ICE
     * because neither equals UNKNOWN.
     */
    enum class WaterKind {
        UNKNOWN,
        LIQUID,
        ICE
    }

    /**
     * Throws when the manifest has no water section, so every path that reads it (doInit,
     * updateMacros, setWindStrength) needs a manifest with water.
     */
    val water2: WaterConfig
        get() = landscapeView.viewInfo.manifest.water ?: throw IllegalStateException("Required value was null.")
    val scene: SkyModel
        get() = landscapeView.getSkyPart()
    val weather: LandscapeContext
        get() = scene.landscapeContext

    private var initialized = false
    /**
     * Grows only by delta, and delta is zero while the landscape is paused and no time override is
     * set, so the ripple simulations see a stopped clock then.
     */
    private var elapsed = 0f
    /**
     * Recomputed by computeAlpha in both setWindStrength and updateParams; it dims the sun glare
     * term and, for liquid water, the fresnel and opacity entries.
     */
    private var glareAlpha = 0f
    /**
     * Set only by setWindStrength as normalize(f) * 0.97 + 0.03, so a non-negative wind gives a
     * value from 0.03 to 1.
     */
    private var windStrength = 0f
    private var listener: WaterListener? = null

    private var layerWidth = 0f
    private var layerHeight = 0f

    private var startTime = 0L
    /**
     * Seconds since startTime at the previous frame; doRender subtracts it from the current time
     * to get delta.
     */
    private var lastTime = 0f
    lateinit var reflection: LandscapeReflection
    private var interactive = false

    private lateinit var rippleDummy: Texture
    private lateinit var transparentDummy: Texture

    private lateinit var fbo: Framebuffer

    // current water config
    private lateinit var currentConfig: WaterConfig

    var maskTexture: Texture? = null
    /**
     * Runs on stage size events. When the stage reports ascending while viewRect x exceeds y, or
     * not ascending while x is below y, viewRect is passed through swap().
     */
    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            if (stage.isAscending && viewRect.getX() > viewRect.getY() || !stage.isAscending && viewRect.getX() < viewRect.getY()) {
                viewRect = viewRect.swap()
            }
        }
    }

    init {
        name = "waterLayer"
        // Default hit area until the owner sets a real size; doRender also divides by layerWidth,
        // so it must not stay zero.
        setSize(200f, 200f)
        isInteractive = true
    }

    /**
     * If called again after an earlier init, drop() first releases the previous GL resources
     * before new ones are made.
     */
    override fun doInit() {
        GL.debugTrace("WaterLayer.doInit() 1")
        if (initialized) {
            drop()
        }
        
        // The projection gets the mask texture's pixel area when a mask is set, else the land
        // height; for example, a 512 by 256 mask gives 131072.
        val landText = maskTexture
        val size = if (landText != null) landText.width * landText.height else landscapeView.landHeight
        water2.computeProjection(size)
        // Must run before the params arrays below, because it assigns the lateinit currentConfig
        // on its first call.
        selectWaterType()
        GL.debugTrace("WaterLayer.doInit() 2")
        // Slot 2 of params is filled later by setWindStrength with the wind strength; slot 2 of
        // params3 and all of params5 are likewise left at zero here for it to fill.
        params = floatArrayOf(
            currentConfig.camY,
            currentConfig.angleX,
            0f,
            currentConfig.biasY
        )
        
        params2 = floatArrayOf(
            currentConfig.dirZ,
            currentConfig.fresnelF0,
            currentConfig.waveHeight,
            currentConfig.opacity
        )
        
        params3 = floatArrayOf(
            currentConfig.lengthyReflections,
            currentConfig.smoothReflections,
            0f,
            currentConfig.lfWaveFrequency
        )
        
        params4 = floatArrayOf(
            currentConfig.lfWaveChoppy,
            currentConfig.reflectionPercent,
            waveFrequency.getX(),
            waveFrequency.getY()
        )
        
        params5 = floatArrayOf(
            0f,
            0f,
            0f,
            0f
        )

        // Rotation matrix from the config's angleX; doRender sends it as the "rotation" uniform.
        rot = Matrix2.createRotation(currentConfig.angleX)
        val x = landscapeView.landWidth.toFloat()
        val y = landscapeView.landHeight.toFloat()
        // viewRect holds viewport width, viewport height, land aspect and its inverse; a 1000 by
        // 500 land gives z = 2 and w = 0.5.
        viewRect.setX(renderer.viewportWidth.toFloat())
        viewRect.setY(renderer.viewportHeight.toFloat())
        viewRect.setZ(x / y)
        viewRect.setW(y / x)

        // Assigned before updateFog below, which writes slot 3 of this lateinit array;
        // updateParams later fills slots 1 and 2.
        fogParams2 = floatArrayOf(
            currentConfig.unitsToMeters,
            0f,  // fog distance
            0f,  // horizon
            1f
        )

        flowOffset = Matrix2(0f, 0f, 0f, 0f)
        waveOffset = Vector2(0f, 0f)
        
        // A FIXED flow keeps the config direction; setWindDirection then returns early and never
        // changes it.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig.flowDirection
        }

        // Fills the wind-dependent params entries for the chosen kind; setWindStrength needs the
        // params arrays and currentConfig, so it runs after both exist.
        setWindStrength(1f)

        // 50000 is above the 3700 clamp in updateFog, so fogParams2[3] starts at 1 until
        // updateParams supplies the real visibility.
        updateFog(50000f)

        // Two 1 by 1 atlases stand in for the ripple texture and for any foam, ice or noise
        // texture not yet loaded, so doRender always has something to bind.
        val texels = TexelData(4)
        texels.setData(byteArrayOf(0x7F.toByte(), 0x7F.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        texels.setMode(0)
        rippleDummy = AtlasFactory.newAtlasFromData(renderer.spriteBatch, 1, 1, 4, texels, 1)

        // The same TexelData is reused, but its data is replaced before creating the second atlas,
        // so the transparent dummy gets an all-zero texel.
        texels.setData(byteArrayOf(0, 0, 0, 0))
        texels.setMode(0)
        transparentDummy = AtlasFactory.newAtlasFromData(renderer.spriteBatch, 1, 1, 4, texels, 1)

        GL.debugTrace("WaterLayer.doInit() 3")
        
        // One 256 by 256 framebuffer is shared by the geometric waves and both ripple simulations.
        fbo = Framebuffer(renderer, 256, 256)
        fbo.initialize()
        geoWaves.init(renderer, fbo)
        
        GL.debugTrace("WaterLayer.doInit() 4")
        
        // Ripple simulations exist only when interactive was set before init; drop and doRender
        // check the same flag before using them.
        if (interactive) {
            rainSimulation.init(renderer, fbo, 256, false, InteractiveRipple.RippleType.RAIN)
            rainSimulation.setDamping(0.96f)
            rainSimulation.setScale(0.8f)
            touchSimulation.init(renderer, fbo, 512, true, InteractiveRipple.RippleType.TOUCH)
            touchSimulation.setDamping(0.99f)
            touchSimulation.setStrength(0.5f)
            touchSimulation.setScale(0.1f)
            if (currentConfig.type == WaterConfig.Type.NEAR) {
                touchSimulation.setScale(0.25f / currentConfig.camY)
            } else {
                // For a non-NEAR camera the touch scale comes from the camera height; if the
                // inverse lerp yields 0.25, alpha is 0.5, ripple is 0.425, and the scale is 0.425
                // / camY.
                val alpha = Interpolation.inverseLerp(currentConfig.camY, 1.33333f, 20f).pow(0.5f)
                val ripple = Interpolation.lerp(0.15f, 0.7f, alpha)
                touchSimulation.setScale(ripple / currentConfig.camY)
            }
            // Anchors the touch simulation to this layer's surface; doRender later sends the
            // offset's y in the "touch" uniform.
            touchSimulation.setOffset(touchSimulation.getSurfacePoint(this))
        }

        GL.debugTrace("WaterLayer.doInit() 5")
        updateMacros()
        updateParams()
        GL.debugTrace("WaterLayer.doInit()")
        // Time in doRender counts from here, and lastTime restarts at zero so the first delta is
        // measured from init.
        startTime = nowMillis()
        lastTime = 0f
        initialized = true
    }

    fun loadGeoWavesAnimationData(path: String) {
        logInfo("WaterLayer.loadGeoWavesAnimationData($path)")
        // Skips the load once the view is disposed, since the frames would go to a dead renderer.
        if (landscapeView.isDisposed) return
        geoWaves.loadFrames(landscapeView.renderer, path)
    }

    fun loadTexture(type: TextureKind, path: String, priority: Int = 42) {
        val task = textures[type.index]
        // A texture loads only when its slot is empty, or its task is neither running nor
        // succeeded, so repeated calls during selectWaterType start no duplicate loads.
        if (task == null || !task.isRunning && !task.isSuccess) {
            logInfo("WaterLayer.loadTexture($type, $path)")
            // Ripple textures come straight from the sprite batch; the other kinds go through an
            // app-data task whose finish signal notifies this layer.
            if (type == TextureKind.RIPPLE) {
                val texture = landscapeView.renderer.spriteBatch.createTexture(landscapeView.renderer, path, priority)
                textures[type.index] = texture
            } else {
                val newTask = AppdataTextureTask(renderer, path, 604800000L)
                newTask.priority = priority
                textures[type.index] = newTask
                newTask.onFinishSignal.subscribe(TextureFinishListener(newTask, this))
                newTask.start()
            }
        }
    }

    override fun doDispose() {
        // Texture tasks are disposed whether or not GL was set up, since loadTexture can run
        // before doInit.
        for (i in 0 until TextureKind.NUM.index) {
            textures[i]?.dispose()
        }

        // Releases shaders, framebuffer, dummies and simulations only when GL resources were
        // created.
        if (isGlInitialized) {
            drop()
        }

        listener?.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        // Sky and landscape changes both lead to updateParams; doStageRemoved removes the same
        // references in the mirror order.
        scene.changed.add(::onSkyChange)
        landscapeView.landscape.changed.add(::onLandscapeChange)

        val stage = stage ?: throw IllegalStateException("Required value was null.")
        stage.sizeEvents.addListener(stageListener)

        // The listener runs only while the landscape plays and the water is liquid.
        listener?.setActive(isLiquidPlaying)

        updateParams()
    }

    override fun doStageRemoved() {
        // Undoes doStageAdded, and pauses the listener so it does not run while off stage.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        stage.sizeEvents.removeListener(stageListener)
        listener?.setActive(false)

        scene.changed.remove(::onSkyChange)
        landscapeView.landscape.changed.remove(::onLandscapeChange)
    }

    private fun onLandscapeChange(value: Any?) {
        listener?.setActive(isLiquidPlaying)
        updateParams()
    }

    private fun onSkyChange(e: Event) {
        updateParams()
    }

    fun refresh() {
        updateParams()
    }

    /**
     * A newly set listener is activated only when the layer is already on a stage and the liquid
     * water is playing; otherwise doStageAdded activates it later.
     */
    fun setListener(c: WaterListener?) {
        listener = c
        c?.setActive(isLiquidPlaying && this.stage != null)
    }

    /**
     * Like the other feature setters below, it stores the flag and, once initialized, rebuilds the
     * macros on the render thread because that recompiles shaders.
     */
    fun setFoamShadow(value: Boolean) {
        isFoamShadow = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setFoamLocal(value: Boolean) {
        isFoamLocal = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setFoamGlobal(value: Boolean) {
        isFoamGlobal = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setBeachEnabled(value: Boolean) {
        isBeachEnabled = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setSssEnabled(value: Boolean) {
        isSssEnabled = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setSnow(value: Boolean) {
        snow = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setIceEnabled(value: Boolean) {
        iceEnabled = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun getIceEnabled(): Boolean = iceEnabled

    fun setDeepWater(value: Boolean) {
        deepWater = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setInteractive2(value: Boolean) {
        interactive = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    /**
     * Converts the global pointer to layer coordinates, then to fractions of the land size; x =
     * 500 on a 1000-wide land becomes 0.5.
     */
    override fun doMotion(e: DisplayEvent) {
        pointer.set(e.x, e.y)
        e.consumed = true
        val local = globalToLocal(pointer, pointer)
        local.x /= landscapeView.landWidth.toFloat()
        local.y /= landscapeView.landHeight.toFloat()
        if (e.isPress()) {
            // A new press replaces any point still held from an earlier press.
            if (touchIndex != -1) {
                touchSimulation.removePoint(touchIndex)
            }
            touchIndex = touchSimulation.createPoint()
            touchSimulation.updatePoint(this, local, touchIndex)
        } else if (e.isMove()) {
            touchSimulation.updatePoint(this, local, touchIndex)
        } else {
            touchSimulation.removePoint(touchIndex)
        }
    }

    /**
     * Builds a flow direction from the angle: rotate (0, -1), push x away from zero by 0.5, then
     * normalize, so the flow always has a horizontal part.
     */
    fun setWindDirection(f: Float) {
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            return
        }
        flowDirection = Vector2(0f, -1f).rotated(f)
        // Example: a rotated (0.6, -0.8) becomes (1.1, -0.8), which normalizes to about (0.809,
        // -0.588); an x of exactly 0 gets +0.5.
        flowDirection = flowDirection.add(Vector2(if (flowDirection.getX() < 0) -0.5f else 0.5f, 0f))
        flowDirection.normalize()
        // In SEMICIRCLE mode a direction that points against the config direction has the config
        // direction, scaled by the dot product, subtracted, which keeps it from running backwards.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val dot = currentConfig.flowDirection.dot(flowDirection)
            if (dot < 0) {
                flowDirection = flowDirection.subtract(currentConfig.flowDirection.scale(dot))
                flowDirection.normalize()
            }
        }
    }

    val isInitialized: Boolean get() = initialized

    /**
     * The hit rectangle is created on the first size and then resized in place; an unchanged size
     * does nothing.
     */
    fun setSize(width: Float, height: Float) {
        if (this.layerWidth != width || this.layerHeight != height) {
            this.layerWidth = width
            this.layerHeight = height
            if (hitRect == null) {
                hitRect = Rectangle(0f, 0f, width, height)
            } else {
                hitRect!!.width = width
                hitRect!!.height = height
            }
        }
    }

    /**
     * Macros are rebuilt from the manifest's set each time, so a flag turned off drops its macro
     * on the next call.
     */
    private fun updateMacros() {
        currentConfig.macros = water2.macros.toMutableSet()
        if (maskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }
        if (isSssEnabled) {
            currentConfig.macros.add("SSS")
        }
        if (isBeachEnabled) {
            currentConfig.macros.add("BEACH")
        }
        if (deepWater) {
            currentConfig.macros.add("DEEP_WATER")
        }
        // Foam macros are added only when the config allows foam, matching hasFoam, which gates
        // the params5 uniform.
        if (currentConfig.allowFoam) {
            if (isFoamLocal) {
                currentConfig.macros.add("FOAM_LOCAL")
            }
            if (isFoamGlobal) {
                currentConfig.macros.add("FOAM_GLOBAL")
            }
            if (isFoamShadow) {
                currentConfig.macros.add("FOAM_SHADOW")
            }
        }
        // The same two conditions, plus liquid water, gate the params6 uniform in doRender.
        if (currentConfig.allowInteractive && interactive) {
            currentConfig.macros.add("INTERACTIVE")
        }
        if (snow) {
            currentConfig.macros.add("SNOW")
        }

        // loadShader returns the cached program for the kind when one exists, so compile is what
        // brings in the new macro set.
        shader = loadShader(waterKind)
        // The kind's shader is compiled with the new macros, since a cached shader may still hold
        // the macros of an earlier call.
        shader?.compile(currentConfig.macros)

        geoWaves.compileShader(currentConfig.macros)
    }

    /**
     * Returns early when the kind has not changed, so currentConfig and the listener are left
     * alone; a switch resets currentConfig from water2.clone().
     */
    private fun selectWaterType() {
        if (weather.getLandscapeInfo().seasonId == "winter" && iceEnabled) {
            loadTexture(TextureKind.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureKind.NOISE, "water/noise_0.jpg", 60)
            if (waterKind != WaterKind.ICE) {
                waterKind = WaterKind.ICE
                // Per-kind changes such as setIceParameters and the wind speeds are written to
                // currentConfig, while water2 stays the base that setWindStrength reads from.
                currentConfig = water2.clone()
                currentConfig.setIceParameters()
            } else {
                return
            }
        } else {
            loadTexture(TextureKind.FOAM, "water/foam_0.jpg", 44)
            if (waterKind != WaterKind.LIQUID) {
                waterKind = WaterKind.LIQUID
                currentConfig = water2.clone()
            } else {
                return
            }
        }
        // Reached only on a kind switch; ice stops the listener and liquid restarts it when the
        // landscape plays.
        listener?.setActive(isLiquidPlaying)
    }

    /**
     * Does nothing until GL is initialized, so events that arrive before doInit are ignored.
     */
    private fun updateParams() {
        if (!isGlInitialized) {
            return
        }

        // Macros and shaders are rebuilt only when the season or the ice setting changed the kind.
        val lastKind = waterKind
        selectWaterType()
        if (lastKind != waterKind) {
            updateMacros()
        }

        val world = scene

        val sky = weather.getWeatherInfo().sky
        // An overcast phase of 0.5 gives a minimum sky light of 0.5 and a sky factor of 0.25,
        // which dims the sun glare and sun color.
        val minSkyLight = 1f - sky.getOvercastTransitionPhase()
        skyFactor = minSkyLight.pow(2f)

        val waterLevelY: Float = landscapeView.getHorizonGlobalY()
        world.getScaledSunPosition(pointer)
        // The pointer first holds the scaled sun position, and sunRadius is half the scaled
        // horizon offset; both feed the day test below.
        var sunRadius = world.getCurrentHorizonOffset() * world.getScale() / 2f
        val waterLevel = landscapeView.viewInfo.manifest.horizonLevel
        val worldY: Float = localToGlobal(Point3(0f, waterLevel.toFloat())).y
        // sun disc is above the horizon line
        val isDay = pointer.y - 0.9f * sunRadius < worldY
        val color: Int
        val phase: Float
        // By day the glare uses the sun position and ambient color; by night it uses the moon
        // position, a radius from the light level, and white.
        if (isDay) {
            world.getScaledSunPosition(pointer)
            color = world.getAmbientColor()
            phase = landscapeView.getSkyCoverage(pointer.x, pointer.y, sunRadius)
        } else {
            world.getScaledMoonPosition(pointer)
            sunRadius = world.getLightLevel() * world.getScale() / 2f
            color = 0xffffff
            phase = landscapeView.getSkyCoverage(pointer.x, pointer.y, sunRadius)
        }
        val wi = weather.getWeatherInfo().wind
        // The wind strength is set from the absolute wind value, so the sign of the wind never
        // reaches setWindStrength here.
        setWindStrength(abs(weather.getWindValue()))

        val windDir = wi.direction.value
        // A non-finite direction falls back to -90 degrees instead of sending NaN into the flow
        // vector.
        if (!windDir.isFinite()) {
            setWindDirection(-90f)
        } else {
            setWindDirection(wi.direction.value)
        }

        // With radius 100 and the light 40 units from the water level, this is sqrt(1 - 0.3) *
        // 100, about 83.7; at 133 units or more it is zero.
        val visibility = sqrt(max(1f - abs(pointer.y - waterLevelY) / sunRadius * 0.75f, 0f)) * sunRadius
        updateFog(weather.atmosphere.getVisibility())
        setFogColor(weather.atmosphere.fogColor)
        fogParams2[1] = visibility
        fogParams2[2] = localToGlobal(Point3(0f, currentConfig.horizonLevel)).y
        // The horizon's global y is flipped to the shader's bottom-up axis: viewport height minus
        // y minus one.
        fogParams2[2] = viewRect.getY() - fogParams2[2] - 1f

        val prec = weather.getWeatherInfo().sky.precipitation
        // A rest value of -100 holds rain ripples still; only rain with density above 0.0001
        // replaces it.
        rainSimulation.setRestValue(-100f)
        if (prec.isRain()) {
            val density = prec.resolveDensity()
            if (density > 0.0001f) {
                rainSimulation.setRestValue(density)
            }
        }

        // Night lighting is fixed white; by day the weather's lighting color tints the water.
        val light = if (landscapeView.viewInfo.isNight) {
            Vector3(1f)
        } else {
            Vector3(weather.lighting.getColor())
        }
        // Liquid water mixes 0.4 of the lit color with 0.24 of the fog color; a channel of 0.5
        // under white light with fog 0.5 gives 0.32.
        if (waterKind == WaterKind.LIQUID) {
            val fogColor = weather.atmosphere.fogColor
            val diffuse = Vector3(fogColor)
            waterColor.setXYZ(Vector3(currentConfig.color))
            waterColor.setXYZ(waterColor.getXYZ().multiply(light))
            waterColor.setXYZ(waterColor.getXYZ().multiplyScalar(0.39999998f).add(diffuse.multiplyScalar(0.24000001f)))
        } else {
            waterColor.setXYZ(Vector3(currentConfig.color))
            waterColor.setXYZ(waterColor.getXYZ().multiply(light))
        }
        // Each channel is then squared, so the 0.32 above becomes about 0.1024.
        waterColor.setXYZ(waterColor.getXYZ().multiply(waterColor.getXYZ()))
        daytimeColor.setXYZ(light)
        // Recomputed here because skyFactor just changed, and the sun's glare strength below
        // depends on it.
        glareAlpha = computeAlpha()

        sunParams[0] = pointer.x
        // The sun's y is flipped to the bottom-up axis the same way as the fog horizon.
        sunParams[1] = viewRect.getY() - pointer.y - 1f
        sunParams[2] = sunRadius
        sunParams[3] = phase * skyFactor * glareAlpha

        sunColor.setXYZ(Vector3(color))
        sunColor.setW(skyFactor)
        // The fourth ambient component is 1 by day and 0 by night.
        ambientColor = Matrix2(light, if (isDay) 1f else 0f)
    }

    /**
     * Advances time only while the landscape plays or a time override is set, updates the wave and
     * flow offsets, sets all uniforms and textures, then draws one quad.
     */
    override fun doRender(transform: FloatArray) {
        // Paused frames still update lastTime, so resuming play does not add the whole pause as
        // one delta.
        val accel = landscapeView.landscape.isPlay || overrideTime != 0L
        val time = ((if (overrideTime == 0L) nowMillis() else overrideTime) - startTime) / 1000f
        val delta = if (accel) time - lastTime else 0f
        lastTime = time
        elapsed += delta

        // For a 200 by 200 layer in a 1000 by 500 viewport, uvRatio is 0.2 and 1000 * 200 / (500 *
        // 200) = 2.
        uvRatio.getValues()[0] = layerWidth / renderer.viewportWidth
        uvRatio.getValues()[1] = renderer.viewportWidth * layerHeight / (renderer.viewportHeight * layerWidth)
        waveOffset.setX(waveOffset.getX() + currentConfig.waterSpeedLf * delta)
        waveOffset.setY(waveOffset.getY() + currentConfig.waterSpeed * delta)
        // Keeps only the fractional part; 1.3 becomes 0.3, and -0.2 becomes 0.8 because
        // floor(-0.2) is -1.
        waveOffset.setX(waveOffset.getX() - floor(waveOffset.getX()))
        waveOffset.setY(waveOffset.getY() - floor(waveOffset.getY()))

        // A FIXED flow adds drift even without wind; with unitsToMeters 0.05 it adds 2 to both
        // wind speeds.
        val cap = if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) 0.1f / currentConfig.unitsToMeters else 0f
        val flow = flowDirection.multiplyScalar((currentConfig.windSpeed + cap) * delta)
        val flowLf = flowDirection.multiplyScalar((currentConfig.lfWindSpeed + cap) * delta)

        flowOffset = flowOffset.add(Matrix2(flow, flowLf))
        // Kotlin's % keeps the sign, so -28 becomes -1 and the offsets stay within (-27, 27) and
        // (-1, 1).
        flowOffset.setX(flowOffset.getX() % 27f)
        flowOffset.setY(flowOffset.getY() % 27f)
        flowOffset.setZ(flowOffset.getZ() % 1f)
        flowOffset.setW(flowOffset.getW() % 1f)

        // A layer 200 wide with transform[0] of 0.01 gives scale 1 / (100 * 0.01) = 1.
        val scale = 1f / (layerWidth * 0.5f * transform[0])
        // When scale is 1, 2 / scale - 2 is zero; the max avoids dividing by zero, and the factor
        // (1 - scale) then makes the offset zero.
        val touchOffsetX = ((-transform[12] - 1f) / max(2f / scale - 2f, 1e-8f) * 2f - 1f) * (1f - scale) * 0.5f
        val touchOffsetY = transform[13] * 0.5f + 0.5f - uvRatio.getValues()[1] / scale

        val gl = GL
        gl.setState(gl.depthState)
        gl.setState(gl.blendState)

        // Both simulations step with the shared elapsed time and receive accel, which tells them
        // whether time is running.
        if (interactive) {
            rainSimulation.update(delta, this.elapsed, accel)
            touchSimulation.update(delta, this.elapsed, accel)
        }

        // The geometric wave height is zeroed on a copy, so the value setWindStrength stored in
        // params3 returns once frames load or waves are re-enabled.
        val params3Copy = params3.copyOf()
        if (!geoWaves.isLoaded) {
            params3Copy[2] = 0f
        }
        if (!wavesEnabled) params3Copy[2] = 0f
        geoWaves.update(params3Copy, waveOffset.getX(), flowOffset)
        gl.restoreState(gl.blendState)

        // Throws if no shader exists, which is the case after drop until updateMacros runs again.
        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()

        shader.setVector4("resolution", viewRect.getValues(), 1)
        shader.setVector4(
            "touch",
            floatArrayOf(touchOffsetX, -scale * touchOffsetY, scale, touchSimulation.getOffset().getY()),
            1
        )
        shader.setVector2("uv_ratio", uvRatio.getValues(), 1)
        shader.setVector4("params", params, 1)
        shader.setVector4("params2", params2, 1)
        shader.setVector4("params3", params3Copy, 1)
        shader.setVector4("params4", params4, 1)
        // Sent only when foam is active, the same condition setWindStrength uses to fill params5.
        if (hasFoam()) {
            shader.setVector4("params5", params5, 1)
        }
        // Matches the INTERACTIVE macro condition plus liquid water, since the simulations are
        // used only for liquid water.
        if (currentConfig.allowInteractive && interactive && waterKind == WaterKind.LIQUID) {
            shader.setVector4(
                "params6",
                floatArrayOf(
                    rainSimulation.getScale(),
                    touchSimulation.getScale(),
                    0f,
                    0f
                ),
                1
            )
        }

        shader.setVector4("color", waterColor.getValues(), 1)
        // The daytime color is sent only to shaders built with that macro, which comes from the
        // manifest's macro set.
        if (shader.macros.contains("USE_REAL_REFLECTION")) {
            shader.setVector4("daytime_color", daytimeColor.getValues(), 1)
        }

        shader.setMatrix2("rotation", rot.getValues(), 1)
        shader.setVector4("offset", flowOffset.getValues(), 1)
        shader.setVector4("fog_params", fogParams.getValues(), 1)
        shader.setVector4("fog_params2", fogParams2, 1)

        shader.setVector4("sun_params", sunParams, 1)
        shader.setVector4("sun_color", sunColor.getValues(), 1)
        shader.setVector4("ambient", ambientColor.getValues(), 1)
        if (waterKind == WaterKind.LIQUID) {
            shader.setVector2("time", waveOffset.getValues(), 1)
        }

        // Unit 0 gets the reflection once its render texture is ready, and until then the photo
        // texture when one is set.
        if (reflection.renderTextureReady) {
            reflection.renderTexture.prepare()
            reflection.renderTexture.bind(0)
        }
        // A photo landscape's water reflects its photo until the reflection pass has drawn.
        if (!reflection.renderTextureReady) photoTexture?.bind(0)

        maskTexture?.bind(1)

        // Falls back to the dummy until the ripple load has succeeded.
        val rippleTask = textures[TextureKind.RIPPLE.index]
        val rippleTexture: Texture = if (rippleTask != null && rippleTask.isSuccess) {
            rippleTask.result as Texture
        } else {
            rippleDummy
        }
        rippleTexture.bind(2)
        
        // Liquid water uses units 3 to 7 for geometric waves, foam, rain and touch normals and the
        // foam texture; ice uses 3 and 4 for ice and noise.
        if (waterKind == WaterKind.LIQUID) {
            geoWaves.activeData.bind(3)
            (getLoadedTexture(TextureKind.FOAM) ?: transparentDummy).bind(4)
            if (interactive) {
                rainSimulation.getNormalData().bind(5)
                touchSimulation.getNormalData().bind(6)
            }
            foamTexture?.bind(7)
        } else {
            (getLoadedTexture(TextureKind.ICE) ?: transparentDummy).bind(3)
            (getLoadedTexture(TextureKind.NOISE) ?: transparentDummy).bind(4)
        }

        // The mask rectangle is mapped into texture space between (0, 0) and (1, texScaleY); y
        // uses 1 - top and 1 - bottom, so it runs bottom-up.
        val texScaleY = uvRatio.getValues()[1] / scale
        val defaultRect = Matrix2(0f, 0f, 1f, texScaleY)
        val water = landscapeView.viewInfo.water ?: throw IllegalStateException("Required value was null.")
        val mask = water.maskRect ?: Rectangle(0f, 0f, 1f, 1f)
        val maskRectVec = Matrix2(
            defaultRect.getComponent(0) + (defaultRect.getComponent(2) - defaultRect.getComponent(0)) * mask.left - touchOffsetX,
            defaultRect.getComponent(1) + (defaultRect.getComponent(3) - defaultRect.getComponent(1)) * (1f - mask.top) + touchOffsetY,
            defaultRect.getComponent(0) + (defaultRect.getComponent(2) - defaultRect.getComponent(0)) * mask.right - touchOffsetX,
            defaultRect.getComponent(1) + (defaultRect.getComponent(3) - defaultRect.getComponent(1)) * (1f - mask.bottom) + touchOffsetY
        )
        // Only the x components are rescaled about the center by 1 / scale, which matches the zoom
        // applied to the layer width.
        maskRectVec.setXZ(maskRectVec.getXZ().subtractScalar(0.5f).divide(scale).addScalar(0.5f))

        // Maps [0, 1] to [-1, 1]; a full mask with no offset and scale 1 gives (0, 1, 1, 0) and a
        // screen rectangle from (-1, 1) with width 2 and height -2.
        val screenRect = maskRectVec.multiplyScalar(2f).subtractScalar(1f)

        // Depth state is restored before drawing and the blend function is set from the GL's
        // source and destination factors.
        gl.restoreState(gl.depthState)
        gl.setBlendFunc(gl.blendSrc, gl.blendDst)
        compositor.drawQuad(
            Rectangle(
                screenRect.getComponent(0),
                screenRect.getComponent(1),
                screenRect.getComponent(2) - screenRect.getComponent(0),
                screenRect.getComponent(3) - screenRect.getComponent(1)
            ),
            Rectangle(
                maskRectVec.getComponent(0),
                maskRectVec.getComponent(1),
                maskRectVec.getComponent(2) - maskRectVec.getComponent(0),
                maskRectVec.getComponent(3) - maskRectVec.getComponent(1)
            )
        )
    }

    /**
     * For liquid water, a = 1 - (1 - s) * skyFactor, where s is the smoothstep of the wind
     * strength's inverse lerp with 0 and 0.17; with skyFactor 0 it is 1, and with s 0 and
     * skyFactor 1 it is 0. Ice always gets 1.
     */
    private fun computeAlpha(): Float {
        var a: Float = 1f
        if (waterKind == WaterKind.LIQUID) {
            a = (1f - (1f - Interpolation.smoothstep(Interpolation.inverseLerp(windStrength, 0f, 0.17f))) * skyFactor)
        }
        return a
    }

    /**
     * Slot 0 caches the water program and slot 1 the ice program; a program is acquired with the
     * current macros only when its slot is empty.
     */
    private fun loadShader(kind: WaterKind): ShaderProgram {
        val id: String
        if (kind == WaterKind.ICE) {
            val cached = shaders[1]
            if (cached != null) return cached
            id = "ice"
        } else {
            val cached = shaders[0]
            if (cached != null) return cached
            id = "water"
        }
        val program = renderer.resourceCache.acquire(
            renderer,
            "landscape/share/water/shaders/$id.glsl",
            currentConfig.macros
        )
        shaders[if (kind == WaterKind.ICE) 1 else 0] = program
        return program
    }

    /**
     * Returns null for an empty slot or an unfinished or failed task, which lets doRender bind the
     * transparent dummy instead.
     */
    private fun getLoadedTexture(type: TextureKind): Texture? {
        val t = textures[type.index]
        return if (t != null && t.isSuccess) t.result else null
    }

    /**
     * True only while the landscape plays and the water is liquid; it gates the listener.
     */
    private val isLiquidPlaying: Boolean
        get() = landscapeView.landscape.isPlay and (waterKind == WaterKind.LIQUID)

    /**
     * Releases what doInit created and clears both shader slots, so the next loadShader acquires
     * fresh programs.
     */
    private fun drop() {
        geoWaves.reset(isGlInitialized)
        if (interactive) {
            rainSimulation.dispose()
            touchSimulation.dispose()
        }
        rippleDummy.dispose()
        transparentDummy.dispose()
        fbo.release()
        renderer.resourceCache.release(shaders[0])
        renderer.resourceCache.release(shaders[1])
        shaders[0] = null
        shaders[1] = null

        shader = null
    }

    /**
     * Turns a wind value into windStrength and rewrites the wind-dependent params entries; which
     * entries change depends on the current water kind.
     */
    fun setWindStrength(f: Float) {
        windStrength = normalize(f) * 0.97f + 0.03f

        val sign = sign(f)
        
        // Ice uses a much smaller wind speed and resets the look entries to the config's own
        // values; a wind of 5 gives 0.6125 * 25 * 0.03 / 5 = 0.091875 before scaling.
        if (waterKind == WaterKind.ICE) {
            val ws = 0.6125f * f * f * 0.03f / 5f
            currentConfig.windSpeed = ws * sign * water2.windSpeed

            waveFrequency.setX(currentConfig.waveFrequency)
            waveFrequency.setY(currentConfig.waveFrequency)

            params4[2] = waveFrequency.getX()
            params4[3] = waveFrequency.getY()
            params2[2] = currentConfig.waveHeight
            params3[0] = currentConfig.lengthyReflections
            
            params2[1] = currentConfig.fresnelF0
            params2[3] = currentConfig.opacity
            
            params3[1] = currentConfig.smoothReflections
        } else if (waterKind == WaterKind.LIQUID) {
            val ws = 0.6125f * f * f * 1f / 80f
            // phase grows with wind up to a wind of 8 and then stays fixed.
            val phase = Interpolation.smoothstep(min(f / 8f, 1f)) * 0.5f + 0.5f

            // Ocean water uses quarter and half of the config's wave frequency; other water uses
            // half for both.
            if (currentConfig.type == WaterConfig.Type.OCEAN) {
                waveFrequency.setX(currentConfig.waveFrequency * 0.25f)
                waveFrequency.setY(currentConfig.waveFrequency * 0.5f)
            } else {
                waveFrequency.setX(currentConfig.waveFrequency * 0.5f)
                waveFrequency.setY(currentConfig.waveFrequency * 0.5f)
            }

            params4[2] = waveFrequency.getX()
            params4[3] = waveFrequency.getY()

            val avgFrequency = (waveFrequency.getX() + waveFrequency.getY()) * 0.5f
            val downscale = 1.5f
            val wind = ws * sign
            // The wind speed is also scaled by the mean of the two frequencies, so faster waves
            // drift faster.
            currentConfig.windSpeed = (water2.windSpeed * wind) * avgFrequency * downscale
            currentConfig.lfWindSpeed = wind * currentConfig.lfWaveFrequency * water2.windSpeed * water2.lfWindSpeed

            // Ocean long waves start only above a strength of 0.15; at 0.4 the height is 0.25^0.6,
            // about 0.435, while other water gets sqrt(0.4), about 0.632.
            val lfWaveHeight = if (currentConfig.type == WaterConfig.Type.OCEAN)
                (windStrength - 0.15f).coerceAtLeast(0f).pow(0.6f)
            else
                windStrength.pow(0.5f)

            params3[2] = currentConfig.lfWaveHeight * lfWaveHeight * (0.8f * phase + 0.2f)
            params4[0] = currentConfig.lfWaveChoppy * sqrt(windStrength)
            // Higher phase lowers the frequency divisor: phase 1 divides by 1, while phase 0.5
            // divides by 0.7.
            params3[3] = currentConfig.lfWaveFrequency / (phase * 0.6f + 0.4f)

            // The factor max(1 - lfWaveHeight, 0.75) stays at 0.75 or more, so strong long waves
            // shrink the small waves by at most a quarter.
            val waveAmplitude = Interpolation.smoothstep(sqrt(windStrength)) * 1.5f * max(1f - lfWaveHeight, 0.75f)
            params2[2] = currentConfig.waveHeight * waveAmplitude
            params3[0] = currentConfig.lengthyReflections - windStrength * 0.15f

            currentConfig.waterSpeed = water2.waterSpeed * (windStrength * 0.2f + 1f)

            params3[1] = currentConfig.smoothReflections * (windStrength.pow(0.333f) * currentConfig.smoothReflectionsMax + 1f)
            // Opacity and fresnel are capped at 1 and then scaled by glareAlpha, which is never
            // allowed below 0.2.
            params2[3] = min(currentConfig.opacity * (windStrength * 0.3f + 0.9f), 1f)
            params2[1] = min(currentConfig.fresnelF0 + windStrength * 0.1f, 1f)
            glareAlpha = computeAlpha()
            params2[1] *= max(glareAlpha, 0.2f)
            params2[3] *= max(glareAlpha, 0.2f)

            // Foam entries are filled only while foam is active, and doRender sends params5 under
            // the same condition.
            if (hasFoam()) {
                params5[0] = Interpolation.lerp(0.95f, 0.2f, windStrength.pow(0.5f))
                params5[1] = Interpolation.lerp(0.1f, 0.05f, windStrength)
                params5[2] = Interpolation.lerp(0.3f, 0.99f, windStrength)
                params5[3] = windStrength.pow(1.2f) * 0.75f
            }
        }

        // The shader always receives the wind strength in slot 2, whatever the kind.
        params[2] = windStrength
    }

    /**
     * Foam needs both the config's permission and at least one of the local or global foam flags;
     * the shadow flag alone does not count.
     */
    private fun hasFoam(): Boolean {
        return currentConfig.allowFoam && (isFoamGlobal || isFoamLocal)
    }

    /**
     * All feature flags start on except deep water, and any change made before init is picked up
     * when doInit calls updateMacros.
     */
    private var isFoamShadow = true
    private var isFoamLocal = true
    private var isFoamGlobal = true
    private var isSssEnabled = true
    private var isBeachEnabled = true
    private var iceEnabled = true
    val isIceEnabled: Boolean get() = iceEnabled
    private var deepWater = false
    private var snow = true

    /**
     * Visibility is clamped to 3700 and the fog strength takes the larger of two FogModel values,
     * then is multiplied by 2 for ocean and 5 otherwise.
     */
    fun updateFog(visibility: Float) {
        val mult = if (currentConfig.type == WaterConfig.Type.OCEAN) 2f else 5f
        val clamped = min(visibility, 3700f)
        val fc = FogModel.evaluate(7000f)
        val fv = FogModel.evaluate(clamped)
        fogParams.setComponent(3, max(fc, fv) * mult)
        // A visibility of 3700 or more gives 1; 37 gives 0.01^0.1, about 0.63.
        fogParams2[3] = (clamped / 3700f).pow(0.1f)
    }

    /**
     * Only the color components change; the fog strength stays in component 3.
     */
    fun setFogColor(fogColor: Int) {
        fogParams.setXYZ(Vector3(fogColor))
    }

    companion object {
        /**
         * The divisor 8^1.5 * 0.836 is about 18.92, so a wind of 9.46 gives 0.5 and anything from
         * 18.92 up gives 1; negatives are not clamped.
         */
        fun normalize(windSpeed: Float): Float = min(windSpeed / (8f.pow(1.5f) * 0.836f), 1f)
    }

    /**
     * Holds viewport width, viewport height, land aspect and its inverse once doInit has run; the
     * stage listener may swap it.
     */
    var viewRect = Matrix2(0f, 0f, 1f, 1f)
    lateinit var rot: Matrix2
    private val geoWaves = GeometricWaves()

    /**
     * -1 means no touch point is held; doMotion replaces it on each press.
     */
    private var touchIndex = -1
    var foamTexture: Texture? = null
    /**
     * Sun x, flipped sun y, radius and glare strength, written by updateParams and sent as
     * "sun_params".
     */
    private val sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private val sunColor = Matrix2(1f)

    var waterKind = WaterKind.UNKNOWN
        private set

    private var waterColor = Matrix2(1f)

    private var daytimeColor = Matrix2(1f)
    /**
     * Scratch point shared by doMotion and updateParams for touch and sun or moon positions, so
     * neither keeps a value in it between calls.
     */
    private val pointer = Point3()

    private var waveFrequency = Vector2()

    private var waveOffset = Vector2()
    private var flowDirection = Vector2(1f, 0f)
    /**
     * Indexed by TextureKind.index; a slot holds either the sprite batch's ripple texture or a
     * loading task.
     */
    private val textures = arrayOfNulls<TextureTask>(TextureKind.NUM.index)
    val touchSimulation = InteractiveRipple()
    private var uvRatio = Vector2()
    private val rainSimulation = InteractiveRipple()
    private var skyFactor = 1f
    /**
     * Shader programs per water kind, filled lazily by loadShader and released by drop.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(2)
    /**
     * Zero means the real clock; any other value fixes the time and also counts as running for
     * accel.
     */
    var overrideTime = 0L
    private val compositor = ScreenQuad()
    /**
     * Fog color in the first three components and fog strength in the fourth, as set by
     * setFogColor and updateFog.
     */
    private val fogParams = Matrix2(1f, 1f, 1f, 0f)

    private var ambientColor = Matrix2(1f)
    /**
     * Holds the two flow offsets, wrapped in doRender to stay within 27 and 1.
     */
    private var flowOffset = Matrix2()

    private lateinit var fogParams2: FloatArray

    /**
     * Uniform arrays created by doInit; setWindStrength and doRender both read and write their
     * slots.
     */
    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    lateinit var params3: FloatArray
    lateinit var params4: FloatArray
    lateinit var params5: FloatArray

    // The photo-water set: a photo landscape's view turns the layer's parts on and off.
    var photoTexture: Texture? = null
        private set
    /**
     * These flags are only stored by their setters; this class's own drawing does not read them.
     */
    var isQuietMode = false
        private set
    var isFreezeSupported = true
        private set
    var isHighQuality = true
        private set
    var isDebugDraw = false
        private set
    private var wavesEnabled = true

    fun setPhotoTexture(texture: Texture?) {
        photoTexture = texture
    }

    /** The mask (tex1 alpha) that tells the water apart in the photo. */
    fun setSpTexture(texture: Texture?) {
        // Used for the NO_MASK macro and the doInit projection size; a change here takes effect at
        // the next updateMacros or doInit.
        maskTexture = texture
    }

    fun setQuietMode(value: Boolean) {
        isQuietMode = value
    }

    fun setFreezeSupported(value: Boolean) {
        isFreezeSupported = value
    }

    fun setWavesEnabled(value: Boolean) {
        wavesEnabled = value
    }

    /**
     * Ripples map to the interactive flag, so the simulations exist only if it was set before
     * doInit.
     */
    fun setRipplesEnabled(value: Boolean) = setInteractive2(value)

    fun setShadingEnabled(value: Boolean) = setSssEnabled(value)

    /** An unanimated layer keeps one fixed time, so its surface stands still. */
    fun setAnimated(value: Boolean) {
        overrideTime = if (value) 0L else 1L
    }

    /**
     * Sets local, global and shadow foam together, and each call may schedule its own macro
     * rebuild.
     */
    fun setFoamEnabled(value: Boolean) {
        setFoamLocal(value)
        setFoamGlobal(value)
        setFoamShadow(value)
    }

    fun setHighQuality(value: Boolean) {
        isHighQuality = value
    }

    fun setDebugDraw(value: Boolean) {
        isDebugDraw = value
    }

    /** How far the mirror line lies below the water's horizon level: the config's vertical bias. */
    fun getReflectionShift(): Float = water2.biasY
}
