/*
 * Produces an animated wave texture on the GPU by blending two consecutive frames out of a
 * 64-image sequence into a render target. init creates the target and a one-pixel fallback
 * texture, loadFrames starts the image loads, and compileShader must run after init and before
 * update. update draws a full-screen quad through the shader into the target. Loaded state is a
 * countdown of successful loads; until it reaches zero, activeData hands out the fallback and
 * update binds no frame textures.
 */
package water

import app.core2.Config
import kotlin.math.floor
import rs.lib.mp.gl.core.Framebuffer
import app.render.GL
import rs.lib.mp.gl.core.ImageData
import app.render.ScreenQuad
import app.render.ShaderProgram
import rs.lib.mp.gl.core.Vector4
import app.render.values
import rs.lib.mp.pixi.AtlasFactory
import rs.lib.mp.pixi.ImageLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

/**
 * Renders animated wave data into a texture, blending between 64 loaded animation frames.
 */
class GeometricWaves {
    private lateinit var renderer: MpPixiRenderer
    private lateinit var fbo: Framebuffer
    private lateinit var geoWavesShader: ShaderProgram

    private lateinit var geoWavesData: Texture
    private lateinit var emptyData: Texture

    /**
     * Tells compileShader whether to recompile the existing program or acquire a new one from the
     * cache; reset(true) clears it after releasing the program.
     */
    private var initialized = false

    private val scratch = ScreenQuad()

    val activeData: Texture
        get() = if (isLoaded) geoWavesData else emptyData

    private val animFrames = arrayOfNulls<ImageLoadTask>(64)
    /**
     * Counts loads still missing. Only a successful load of the current task decrements it, so a
     * failed or cancelled frame keeps isLoaded false.
     */
    private var pendingLoads = 64

    val isLoaded: Boolean
        get() = pendingLoads == 0

    /**
     * With clearData false, only the frames are dropped and the count restored, so isLoaded stays
     * false until loadFrames runs again. With true, it also releases the program and both
     * textures, which expects init and compileShader to have run.
     */
    fun reset(clearData: Boolean) {
        if (clearData) {
            renderer.resourceCache.release(geoWavesShader)
            geoWavesData.dispose()
            emptyData.dispose()
        }

        for (i in 0..63) {
            animFrames[i]?.dispose()
            animFrames[i] = null
        }

        pendingLoads = 64
        if (clearData) initialized = false
    }

    fun init(renderer: MpPixiRenderer, fbo: Framebuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData = AtlasFactory.newAtlas(
            renderer.spriteBatch,
            256,
            256,
            4,
            42,
            0
        )

        // One pixel of four bytes, rewound to position 0 so the atlas reads it from the start.
        val pixels = ImageData(4)
        pixels.writeBytes(byteArrayOf(127, 127, -1, -1))
        pixels.setPosition(0)
        emptyData = AtlasFactory.newAtlasFromData(renderer.spriteBatch, 1, 1, 4, pixels, 1)
    }

    fun loadFrames(renderer: MpPixiRenderer, path: String) {
        // Restarted here so repeated calls do not leave a stale lower count; frames from an
        // earlier call are disposed before being replaced.
        pendingLoads = 64
        for (i in 0..63) {
            val task = renderer.spriteBatch.loadTexture(path + "/anim" + i + ".png", 34)
            task.setOnFinishCallbackFun {
                // The identity check ignores callbacks from tasks already replaced by a later
                // loadFrames call, so they cannot decrement the new count.
                if (animFrames[i] === task && !task.isCancelled && task.error == null) {
                    pendingLoads--
                }
            }
            animFrames[i]?.dispose()
            animFrames[i] = task
        }
    }

    fun compileShader(macros: Set<String>) {
        if (initialized) {
            geoWavesShader.compile(macros)
        } else {
            geoWavesShader = renderer.resourceCache.acquire(
                renderer = renderer,
                filePath = "landscape/share/water/shaders/geo_waves.glsl",
                macros = macros
            )
            initialized = true
        }
    }

    fun update(
        params3: FloatArray,
        time: Float,
        windOffset: Vector4
    ) {
        // 128 animation frames per unit of time, looping over the 64 loaded frames
        val frameTime = time * 128.0f
        // Example: time 0.51 gives frameTime 65.28, frame0 1, frame1 2 and frameTimeRel about
        // 0.28. When frame0 is 63, frame1 wraps to 0.
        val frame0 = floor(frameTime).toInt() % 64
        val frame1 = (frame0 + 1) % 64

        val frameTimeRel = frameTime - floor(frameTime) // time between the frames in range [0..1]

        geoWavesShader.bind()
        geoWavesShader.setFloat("geo_frame_time", frameTimeRel)
        geoWavesShader.setVector4("params3", params3, 1)
        geoWavesShader.setVector4("offset", windOffset.values, 1)

        // Units 0 and 1 hold the earlier and later frame, which the shader blends by
        // geo_frame_time.
        if (isLoaded) {
            val texture0 = animFrames[frame0]?.texture ?: error("Required value was null.")
            val texture1 = animFrames[frame1]?.texture ?: error("Required value was null.")
            texture0.bind(0)
            texture1.bind(1)
        }

        // The framebuffer comes from outside, so it is resized to the target on every call. The
        // third argument clears the attached texture.
        fbo.setSize(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)

        if (Config.debugMode) {
            fbo.debugLabel("GeometricWaves.update() liquid")
        }

        GL.applyState(GL.defaultState)
        GL.applyState(GL.blendState)

        scratch.drawQuad(
            transform = Rectangle(-1.0f, -1.0f, 2.0f, 2.0f),
            texTransform = Rectangle(0.0f, 0.0f, 1.0f, 1.0f)
        )

        fbo.unbind()
        geoWavesData.invalidate()
    }

    companion object
}
