/*
 * Runs a particle simulation whose state lives in two textures of a square framebuffer and draws
 * one instanced quad for each particle that state holds. The constructor builds the framebuffer
 * and a shared unit-quad vertex array. loadProgram must then supply INIT, UPDATE and RENDER
 * programs, and enable() must be called before update() and render() do any work. update() runs
 * the INIT program until render() first succeeds and sets isInitialized, then the UPDATE program;
 * reloading the update program or resizing clears the flag so the state is rebuilt. Every method
 * that touches framebuffer first checks isSupported(), so it is never read where it was not
 * created.
 */
package app.render

import app.core2.Config
import app.core2.logError
import platform.Platform
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.pixi.getResourceCache
import rs.lib.mp.pixi.getSpriteBatch
import rs.lib.mp.pixi.getX
import rs.lib.mp.pixi.getY
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class ParticleSystem(private val renderer: MpPixiRenderer) {
    enum class Stage(val index: Int) {
        INIT(0), UPDATE(1), RENDER(2), NUM(3)
    }

    private lateinit var framebuffer: HostActivity
    /**
     * Indexed by Stage.index; NUM only sizes the array, so slots 0..2 hold the INIT, UPDATE and
     * RENDER programs, each null until loadProgram fills it.
     */
    private val programs = arrayOfNulls<ShaderProgram>(Stage.NUM.index)
    private var textureSize = 128
    private var textureUnit = 0
    private var vbo = 0
    private var vao = 0
    private var task: TextureTask? = null
    var isInitialized = false
    private var enabled = false
    /**
     * Stored already scaled by setAngles; the default y of PI * 0.5 is what setAngles gives for
     * yDeg = 180, since it halves the y value.
     */
    private val angles = Vector2(0f, Math.PI.toFloat() * 0.5f)
    private val quad = ScreenQuad()
    var colorTransform = ColorMatrixUtil.create()
    var alpha = 1f
    /**
     * Counted down by update()'s delta unless infinite; once it is zero or below, params1.x
     * becomes 0 instead of 1. Example: 2 with delta 0.5 reaches 0 on the fourth update.
     */
    var timeLeft = Float.POSITIVE_INFINITY

    var strength = 1f
    var decay = 1f
    var scale = 1f
    var divisor = 1 // divides the number of rendered particles
    var brightness = 1f
    /** Multiplies the simulation step. */
    var speed = 1f
    /**
     * Must be assigned before the first render() that passes its checks, or reading this lateinit
     * property throws.
     */
    lateinit var transform: FloatArray

    val isEnabled: Boolean get() = enabled
    /**
     * Integer division: the default 128 texture gives 16384 with divisor 1 and 5461 with divisor
     * 3, and a divisor of 0 throws ArithmeticException.
     */
    val particleCount: Int get() = textureSize * textureSize / divisor

    fun isSupported(): Boolean {
        // && binds tighter than ||, so desktop always qualifies, Android also needs SDK 18 or
        // later plus half-float support, and any other platform does not.
        return Platform.isDesktop() || Platform.isAndroid() && Platform.getSdkVersion() >= 18 && renderer.isHalfFloatSupported
    }

    init {
        if (isSupported()) {

            GL.checkError("Particles.init")
            renderer.checkGlThread("Particles.init")

            // Textures 0 and 1 are the pair that update() swaps and render() samples from.
            framebuffer = HostActivity(renderer, textureSize, textureSize)
            framebuffer.addTexture(0, 4, 1, 1)
            framebuffer.addTexture(1, 4, 1, 1)
            framebuffer.create()
            framebuffer.attach()

            if (Config.debugMode) framebuffer.checkStatus("Particles.init")

            framebuffer.unbind()

            // Four vertices of four floats each, a position in -0.5..0.5 and a uv in 0..1 in
            // triangle-strip order, which is why 64 bytes are uploaded below.
            val vertices = FloatVertexBuffer(4 * 4)
            vertices.position(0)
            vertices.put(
                floatArrayOf(
                    // position // uv
                    -0.5f, -0.5f, 0f, 0f,
                    -0.5f, 0.5f, 0f, 1f,
                    0.5f, -0.5f, 1f, 0f,
                    0.5f, 0.5f, 1f, 1f
                )
            )

            val r = IntArray(1)
            GL.genBuffers(1, r)
            this.vbo = r[0]
            GL.bindBuffer(GL.ARRAY_BUFFER, this.vbo)
            vertices.position(0)
            GL.bufferData(GL.ARRAY_BUFFER, 4 * 4 * 4, vertices, GL.STATIC_DRAW)

            GL.bindBuffer(GL.ARRAY_BUFFER, 0)
            GL.genVertexArrays(1, r)
            this.vao = r[0]
            GL.bindVertexArray(this.vao)
            GL.bindBuffer(GL.ARRAY_BUFFER, this.vbo)
            GL.enableVertexAttribArray(0)
            GL.enableVertexAttribArray(1)
            // The stride is 16 bytes per vertex; attribute 0 reads the position at byte 0 and
            // attribute 1 reads the uv at byte 8.
            GL.vertexAttribPointerBytes(0, 2, GL.FLOAT, false, 4 * 4, vertices, 0)
            GL.vertexAttribPointerBytes(1, 2, GL.FLOAT, false, 4 * 4, vertices, 4 * 2)
            GL.bindVertexArray(0)
            GL.bindBuffer(GL.ARRAY_BUFFER, 0)

            if (!GL.isVertexArray(this.vao)) logError("Wrong VAO id")
            if (!GL.isBuffer(this.vbo)) logError("Wrong VBO id")
        }
    }

    fun dispose() {
        if (!isSupported()) return

        // release(null) returns false, so slots that were never loaded do no harm here.
        for (program in programs) renderer.getResourceCache().release(program)
        task?.dispose()
        framebuffer.dispose()
        val r = IntArray(1)
        r[0] = vao
        GL.deleteVertexArrays(1, r)
        r[0] = vbo
        GL.deleteBuffers(1, r)
        vao = 0
        vbo = 0
    }

    fun isReady(): Boolean =
        programs[Stage.INIT.index] != null
                && programs[Stage.UPDATE.index] != null
                && programs[Stage.RENDER.index] != null
                && programs[Stage.INIT.index]!!.isLinked
                && programs[Stage.UPDATE.index]!!.isLinked
                && programs[Stage.RENDER.index]!!.isLinked

    fun render() {
        if (isSupported() && enabled && isReady()) {
            // This cannot throw, because isReady() has already checked this slot.
            val program = getProgram(Stage.RENDER)
                    ?: throw IllegalStateException("Required value was null.")
            // Uses the same layout as update()'s size vector, with 0 in the slot where update()
            // passes decay.
            val mat = Matrix2(textureSize.toFloat(), strength, scale, 0f)

            program.bind()
            program.setMatrix3("transform", transform, 1)
            program.setVector4("size", mat.getValues(), 1)

            val ct = colorTransform
            // Only the first eight colorTransform entries are read: 0..3 multiply, with alpha
            // folded into the fourth, and 4..7 add.
            program.setVector4("ct_mul", floatArrayOf(ct[0], ct[1], ct[2], ct[3] * alpha), 1)
            program.setVector4("ct_add", floatArrayOf(ct[4], ct[5], ct[6], ct[7]), 1)

            var texture = framebuffer.getTexture(0)
            texture?.bind(0)

            texture = task?.texture
            texture?.bind(1)

            GL.activeTexture(textureUnit)
            GL.bindVertexArray(vao)
            // The 4-vertex strip is drawn particleCount times.
            GL.drawArraysInstanced(GL.TRIANGLE_STRIP, 0, 4, particleCount)
            GL.bindVertexArray(0)

            GL.activeTexture(3)

            // Only a render that passes all checks sets this, so update() keeps running the INIT
            // program until then.
            isInitialized = true
        }
    }

    fun loadProgram(type: Stage, path: String, macros: Set<String>) {
        if (!isSupported()) return

        // The new program is acquired before the old one is released. With unchanged path and
        // macros the cache count goes 1, 2, 1 and the compiled program survives; the opposite
        // order would delete it and then rebuild it.
        val oldProgram = programs[type.index]
        programs[type.index] = renderer.getResourceCache().acquire(renderer, path, macros)
        renderer.getResourceCache().release(oldProgram)

        if (type == Stage.UPDATE) {
            // Always reset the state when compiling the update step
            val initMacros = macros.toMutableSet().also { it.add("INIT") }
            // Recurses once with INIT added; the INIT call does not recurse further.
            loadProgram(Stage.INIT, path, initMacros)

            isInitialized = false
        }
    }

    fun loadTask(path: String, mode: Int) {
        if (!isSupported()) return
        val oldTask = task
        task = renderer.getSpriteBatch().requestTexture(renderer, path, mode)
        // The old task is disposed only after the new request and only if a different object came
        // back, so re-requesting the same texture keeps it alive.
        if (oldTask !== task) oldTask?.dispose()
    }

    fun getProgram(type: Stage): ShaderProgram? = programs[type.index]

    fun setTextureSize(size: Int) {
        if (!isSupported()) return

        // The resized textures hold no valid state, so the INIT program must run again;
        // particleCount follows the new size.
        isInitialized = false
        textureSize = size
        framebuffer.resize(textureSize, textureSize)
    }

    fun setAngles(xDeg: Float, yDeg: Float) {
        // Example: setAngles(90, 90) stores x = 1.5707963 and y = 0.7853981.
        angles.x = xDeg * 0.017453292f
        angles.y = yDeg * 0.017453292f * 0.5f
    }

    fun update(time: Float, delta: Float) {
        if (isSupported() && enabled && isReady()) {
            val program = getProgram(if (isInitialized) Stage.UPDATE else Stage.INIT) ?: return

            if (timeLeft != Float.POSITIVE_INFINITY) timeLeft -= delta

            val mat = Matrix2(
                textureSize.toFloat(),
                strength,
                scale,
                decay
            )
            val mat_ex = Matrix2(
                if (timeLeft > 0) 1f else 0f,
                angles.x,
                angles.y,
                brightness
            )
            // speed scales only the step, not the absolute time; time_ex is uploaded only when the
            // UPDATE program runs.
            val time_ex = Matrix2(time, delta * speed, 0f, 0f)

            framebuffer.swapTextures(0, 1)
            framebuffer.bind(true)
            program.bind()
            program.setVector4("size", mat.getValues(), 1)
            program.setVector4("params1", mat_ex.getValues(), 1)

            if (isInitialized) {
                program.setVector4("time_ex", time_ex.getValues(), 1)
            }

            val pos = framebuffer.getTexture(1)
            pos?.bind(0)

            GL.activeTexture(3)
            // A rectangle at -1,-1 with size 2 covers the whole -1..1 range.
            quad.drawRect(-1f, -1f, 2f, 2f)
            framebuffer.unbind()
        }
    }

    fun enable() {
        enabled = true
    }
}
