/*
 * Simulates a ripple height field on the GPU by ping-ponging between two grid textures and
 * deriving a normal texture from the result. init acquires the shaders with a RAIN or TOUCH macro
 * and creates three gridSize textures; it must run before any other call. Each update reads the
 * previous state from one buffer and writes the next state into the other. It then writes normals
 * into the third buffer, which getNormalData exposes. For touch ripples, callers create point ids
 * and feed screen positions through updatePoint, which raycasts them onto the water plane. update
 * then forwards up to two moved points per step.
 */
package water

import app.core2.Config
import kotlin.math.min
import kotlin.math.sqrt
import rs.lib.mp.gl.core.Framebuffer
import app.render.ScreenQuad
import app.render.ShaderProgram
import app.render.Vector2
import app.render.Vector3
import rs.lib.mp.gl.core.Vector4
import rs.lib.mp.pixi.AtlasFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import app.util2.Interpolation
import app.render.values
import app.render.xy
import app.render.zw

/**
 * Runs a ripple simulation on the GPU.
 *
 * Supports rain and touch ripples. Interactive points can be added for touch ripples.
 */
class InteractiveRipple {
    private lateinit var fbo: Framebuffer
    private lateinit var renderer: MpPixiRenderer

    private lateinit var interactiveShaders: Array<ShaderProgram>
    private lateinit var interactiveData: Array<Texture>

    /**
     * Picks which of the two state buffers is source and which is target, and gates update after
     * the first step.
     */
    private var frameCount = 0
    private var isHighPrecision = false

    private var cursor = 0
    private var nextId = 0
    private lateinit var rippleType: RippleType
    private var offset = Vector2(0.0f)
    private val scratch = ScreenQuad() // reused for all drawcalls
    private var gridSize = 256
    private val points = mutableMapOf<Int, Vector4>() // x1, y1, x0, y0
    /**
     * Passed to the liquid shader as the fourth component of params0.
     */
    private var restValue = -100.0f

    private var scale = 1.0f
    private var strength = 1.0f
    private var damping = 0.98f

    fun getNormalData(): Texture = interactiveData[2]

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
    }

    fun getOffset(): Vector2 = offset

    fun setOffset(value: Vector2) {
        offset = value
    }

    /**
     * Maps a point in [0,1] screen coordinates to [0,1] grid coordinates on the water plane. It
     * returns (-100, -100) when the ray misses or, in high precision, when the hit lands off the
     * grid.
     */
    private fun raycast(water: WaterLayer, p: Point3): Vector2 {
        //Convert point coordinates from clip space: [(0, 0) to (1, 1)) to view space: [(-1, 1) to (+1, -1)]
        val screenPoint = Vector2(2 * p.x - 1, 2 * p.y - 1)
        //Convert horizontally from clip space to view space using x/y resolution ratio
        screenPoint.x *= water.viewRect.getComponent(2) * 0.5f
        //Flip view space ray vector, set its depth and rotate it
        val ray = Vector3(screenPoint.x, -screenPoint.y, water.params2[0])
        ray.yZ = ray.yZ.transform(water.rot)
        //Set ray origin position to the origin of water plane
        val origin = Vector3(0.0f, water.params[0], -3.0f)
        //Calculate the distance on the ray from the origin at which it hits the water plane
        ray.normalize()
        val distance = (origin.y / ray.y)
        if (distance > 0.0f) {
            //Ray does not hit the plane
            return Vector2(-100.0f)
        }
        //Calculate the hit point and map from [-1..1] to [0..1] range
        val hit = ((origin.xy - (ray.xy * distance)) * -scale)
        // Shifts the hit by 1 minus offset.x horizontally and by offset.y vertically, so setOffset
        // moves where touches land on the grid.
        hit.x -= (offset.x - 1.0f)
        hit.y += offset.y
        if (isHighPrecision) {
            if (hit.x < 0.0f || hit.x > 1.0f || hit.y < 0.0f || hit.y > 1.0f) {
                return Vector2(-100.0f)
            }
        } else {
            // Low precision wraps onto the grid instead of rejecting the hit: 1.3 becomes 0.3 and
            // -0.2 becomes 0.8.
            hit.x = Interpolation.positiveModulo(hit.x, 1.0f)
            hit.y = Interpolation.positiveModulo(hit.y, 1.0f)
        }

        return hit
    }

    /**
     * Releases all three shaders and disposes all three textures; init must have run first.
     */
    fun dispose() {
        renderer.resourceCache.release(interactiveShaders[0])
        renderer.resourceCache.release(interactiveShaders[1])
        renderer.resourceCache.release(interactiveShaders[2])
        interactiveData[0].dispose()
        interactiveData[1].dispose()
        interactiveData[2].dispose()
    }

    fun getSurfacePoint(water: WaterLayer): Vector2 {
        //Get camera ray for center of screen
        val ray = Vector3(0.0f, -1.0f, water.params2[0])
        ray.yZ = ray.yZ.transform(water.rot)
        //Set ray origin position to the origin of water plane
        val origin = Vector3(0.0f, water.params[0], -3.0f)
        //Calculate the depth of the point where the ray hits the water plane
        ray.normalize()
        // The distance along the normalized ray to the plane is origin.y / ray.y. The resulting
        // depth is scaled by scale and shifted by 1, with x fixed at 0.5.
        val depth = (origin.z - (ray.z * (origin.y / ray.y)))
        return Vector2(0.5f, depth * scale + 1.0f)
    }

    fun setRestValue(value: Float) {
        restValue = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setStrength(value: Float) {
        strength = value
    }

    // Round-robin search, starting after the cursor, for a point that moved since it was last used
    private fun nextPoint(): Vector4 {
        var point = Vector4(-100.0f)

        // Requires a non-empty map, which update checks, because the modulo divides by the size.
        // Iteration follows the map's insertion order.
        cursor = (cursor + 1) % points.size

        var foundIndex = -1
        var index = 0
        for ((_, value) in points) {
            if (index >= cursor && value.xy != value.zw) {
                foundIndex = index
                point = value
                break
            }
            index++
        }

        // Wraps around to the entries before the cursor. Example: with 3 points and cursor 0,
        // indices 1 and 2 are checked first, then 0.
        if (foundIndex == -1) {
            index = 0
            for ((_, value) in points) {
                if (index < cursor && value.xy != value.zw) {
                    foundIndex = index
                    point = value
                    break
                }
                index++
            }
        }

        val result = point.copy()
        // If nothing moved, cursor becomes -1 so the next search starts at index 0, and the (-100,
        // ...) sentinel is returned.
        cursor = foundIndex
        // Writes into the stored map value, marking its current position as used so it is skipped
        // until it moves again. The copy above keeps the previous position for the shader.
        point.zw = point.xy

        return result
    }

    fun init(
        renderer: MpPixiRenderer,
        fbo: Framebuffer,
        gridSize: Int,
        isHighPrecision: Boolean,
        rippleType: RippleType
    ) {
        this.renderer = renderer
        this.fbo = fbo
        this.gridSize = gridSize
        this.isHighPrecision = isHighPrecision
        this.rippleType = rippleType

        val macros = setOf(
            if (rippleType == RippleType.TOUCH) "TOUCH" else "RAIN"
        )

        interactiveShaders = arrayOf(
            renderer.resourceCache.acquire(
                renderer = renderer,
                filePath = "landscape/share/water/shaders/interactive_spring.glsl",
                macros = macros
            ),
            renderer.resourceCache.acquire(
                renderer = renderer,
                filePath = "landscape/share/water/shaders/interactive_liquid.glsl",
                macros = macros
            ),
            renderer.resourceCache.acquire(
                renderer = renderer,
                filePath = "landscape/share/water/shaders/interactive_normals.glsl",
                macros = macros
            )
        )

        // Low precision adds flag bit 32 to each texture's format argument.
        val dataModifier = if (isHighPrecision) 0 else 32

        // Entries 0 and 1 are the ping-pong state buffers; entry 2 is the normal texture.
        interactiveData = arrayOf(
            AtlasFactory.newAtlas(
                renderer.spriteBatch,
                gridSize,
                gridSize,
                2,
                2 or dataModifier,
                1
            ),
            AtlasFactory.newAtlas(
                renderer.spriteBatch,
                gridSize,
                gridSize,
                2,
                2 or dataModifier,
                1
            ),
            AtlasFactory.newAtlas(
                renderer.spriteBatch,
                gridSize,
                gridSize,
                4,
                0x10 or dataModifier,
                0
            ),
        )
    }

    fun updatePoint(water: WaterLayer, p:  Point3, i: Int) {
        // Unknown or negative ids, and calls made before the water layer is initialized, are
        // ignored.
        if (points.containsKey(i) && i >= 0 && water.isInitialized) {
            val hit = raycast(water, p)
            val point = points[i] as Vector4
            // A fresh point still holds the sentinel from createPoint. Nudging w by 2/gridSize
            // (0.0078125 at 256) makes xy differ from zw, so nextPoint treats the first touch as
            // movement.
            if (point == Vector4(-100.0f)) {
                point.xy = hit
                point.zw = hit
                point.w += 2.0f / gridSize.toFloat()
            } else {
                point.xy = hit
            }
        }
    }

    fun createPoint(): Int {
        // Ids only increase, so an id removed by removePoint is never reused.
        val entry = Pair(nextId, Vector4(-100.0f))
        points[entry.first] = entry.second
        nextId++
        return entry.first
    }

    /**
     * dt - frame delta time
     * time - time value passed to the shader
     * force - run the step even after the first frame
     */
    fun update(dt: Float, time: Float, force: Boolean) {
        // Without force, only the first call runs, and it seeds the state with is_init set.
        if (!force && frameCount > 0) {
            return
        }

        // Frame 0 reads buffer 0 and writes buffer 1, frame 1 reads buffer 1 and writes buffer 0,
        // and so on.
        val source = frameCount % 2
        val target = (frameCount + 1) % 2

        // The step factor is clamped to 1: dt 0.01 with strength 1 gives 0.8, while dt 0.02 would
        // give 1.6 and clamps to 1.
        val swave1 = min(80.0f * dt * strength, 1.0f)

        fbo.setSize(gridSize, gridSize)

        // do liquid step
        interactiveShaders[1].bind()
        interactiveShaders[1].setVector4(
            "params0",
            floatArrayOf(gridSize.toFloat(), gridSize.toFloat(), time, restValue),
            1
        )

        if (rippleType == RippleType.TOUCH) {
            // TOUCH
            if (points.isNotEmpty()) {
                // Points are scaled from [0,1] to grid cells; for example, (0.5, 0.25) becomes
                // (128, 64) at gridSize 256. When only one point moved, the second call yields the
                // sentinel because the first call marked that point used.
                val touch0 = nextPoint() * Vector4(gridSize.toFloat())
                val touch1 = nextPoint() * Vector4(gridSize.toFloat())
                interactiveShaders[1].setVector4("touch0", touch0.values, 1)
                interactiveShaders[1].setVector4("touch1", touch1.values, 1)
            } else {
                // Uniforms keep their values between draws, so both touches are set to the
                // off-grid sentinel when no points exist.
                val none = Vector4(-100.0f)
                interactiveShaders[1].setVector4("touch0", none.values, 1)
                interactiveShaders[1].setVector4("touch1", none.values, 1)
            }
        }

        interactiveShaders[1].setVector4(
            "dt",
            floatArrayOf(swave1, sqrt(swave1), damping, 0.0f),
            1
        )
        interactiveShaders[1].setInt("is_init", if (frameCount == 0) 1 else 0)

        fbo.bind()
        fbo.attachTexture(0, interactiveData[target], true)

        if (Config.debugMode) {
            fbo.debugLabel("InteractiveRipple.update() liquid")
        }

        // The previous state on unit 0 feeds the liquid shader, which writes the next state into
        // the target buffer.
        interactiveData[source].bind(0)

        scratch.drawQuad(
            transform = Rectangle(-1.0f, -1.0f, 2.0f, 2.0f),
            texTransform = Rectangle(0.0f, 0.0f, 1.0f, 1.0f)
        )
        fbo.unbind()

        // do normals step
        interactiveShaders[2].bind()
        interactiveShaders[2].setVector2("resolution", floatArrayOf(gridSize.toFloat(), gridSize.toFloat()), 1)

        fbo.bind()
        fbo.attachTexture(conf = 0, texture = interactiveData[2], clearColor = true)

        if (Config.debugMode) {
            fbo.debugLabel("InteractiveRipple.update() normals")
        }

        // The freshly written target, bound on unit 1, is the input for the normals pass into
        // entry 2.
        interactiveData[target].bind(1)

        scratch.drawQuad(
            transform = Rectangle(-1.0f, -1.0f, 2.0f, 2.0f),
            texTransform = Rectangle(0.0f, 0.0f, 1.0f, 1.0f)
        )
        fbo.unbind()
        interactiveData[2].invalidate()

        frameCount++
    }

    fun removePoint(id: Int) {
        points.remove(id)
    }

    enum class RippleType {
        RAIN,
        TOUCH
    }

    companion object
}
