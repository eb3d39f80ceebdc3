/*
 * Holds water settings with defaults. readJson keeps the current value of most fields when their
 * key is missing, but type and flowDirectionType reset to NEAR and WIND when absent or unknown.
 * computeProjection derives unitsToMeters and dirZ from camY, angleX and the area size.
 * setIceParameters stops all motion, and clone copies every field.
 */
package yo.lib.mp.model.landscape

import app.render.Vector2
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Water of a landscape view, read from the view manifest's "water" object: camera and wave
 * parameters for the water shader, its kind and flow.
 */
class WaterConfig {
    enum class Type { NEAR, FAR, OCEAN }

    enum class FlowDirectionType { WIND, FIXED, SEMICIRCLE }

    var type = Type.NEAR
    var flowDirectionType = FlowDirectionType.WIND
    var flowDirection = Vector2(1f, 0f)
    /**
     * readJson's toMutableSet also builds a LinkedHashSet, so macros keep their JSON order and
     * duplicates collapse.
     */
    var macros: MutableSet<String> = LinkedHashSet()
    var color = 0x3f5f6f
    var horizonLevel = 0f

    var camY = 1.5f
    var angleX = 0f
    var biasY = 0f
    /**
     * dirZ and unitsToMeters are never read from JSON; only computeProjection sets them.
     */
    var dirZ = 1f
    var unitsToMeters = 1f

    var fresnelF0 = 0.02f
    var opacity = 0.9f
    var reflectionPercent = 1f
    var lengthyReflections = 0.5f
    var smoothReflections = 0.5f
    var smoothReflectionsMax = 1f

    var waveHeight = 0.5f
    var waveFrequency = 1f
    var windSpeed = 1f
    var waterSpeed = 0f
    var waterSpeedLf = 0f
    var lfWaveHeight = 0.5f
    var lfWaveFrequency = 0.25f
    var lfWaveChoppy = 0.5f
    var lfWindSpeed = 1f

    var allowFoam = true
    var allowInteractive = true

    fun readJson(json: JsonObject) {
        type = when (JsonHelper.getStringOrNull(json, "type")) {
            "far" -> Type.FAR
            "ocean" -> Type.OCEAN
            else -> Type.NEAR
        }
        flowDirectionType = when (JsonHelper.getStringOrNull(json, "flowDirectionType")) {
            "fixed" -> FlowDirectionType.FIXED
            "semicircle" -> FlowDirectionType.SEMICIRCLE
            else -> FlowDirectionType.WIND
        }
        // The vector is replaced only when the object exists; a missing x or y inside it becomes 1
        // or 0, not the previous value.
        JsonHelper.getObject(json, "flowDirection")?.let {
            flowDirection = Vector2(JsonHelper.getFloatOr(it, "x", 1f), JsonHelper.getFloatOr(it, "y", 0f))
        }
        // Entries that are not primitives are dropped without error.
        JsonHelper.getArray(json, "macros")?.let { array ->
            macros = array.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }.toMutableSet()
        }
        color = JsonHelper.getIntOr(json, "color", color)
        horizonLevel = JsonHelper.getFloatOr(json, "horizonLevel", horizonLevel)
        camY = JsonHelper.getFloatOr(json, "camY", camY)
        angleX = JsonHelper.getFloatOr(json, "angleX", angleX)
        biasY = JsonHelper.getFloatOr(json, "biasY", biasY)
        fresnelF0 = JsonHelper.getFloatOr(json, "fresnelF0", fresnelF0)
        opacity = JsonHelper.getFloatOr(json, "opacity", opacity)
        reflectionPercent = JsonHelper.getFloatOr(json, "reflectionPercent", reflectionPercent)
        lengthyReflections = JsonHelper.getFloatOr(json, "lengthyReflections", lengthyReflections)
        smoothReflections = JsonHelper.getFloatOr(json, "smoothReflections", smoothReflections)
        smoothReflectionsMax = JsonHelper.getFloatOr(json, "smoothReflectionsMax", smoothReflectionsMax)
        waveHeight = JsonHelper.getFloatOr(json, "waveHeight", waveHeight)
        waveFrequency = JsonHelper.getFloatOr(json, "waveFrequency", waveFrequency)
        windSpeed = JsonHelper.getFloatOr(json, "windSpeed", windSpeed)
        waterSpeed = JsonHelper.getFloatOr(json, "waterSpeed", waterSpeed)
        waterSpeedLf = JsonHelper.getFloatOr(json, "waterSpeedLf", waterSpeedLf)
        lfWaveHeight = JsonHelper.getFloatOr(json, "lfWaveHeight", lfWaveHeight)
        lfWaveFrequency = JsonHelper.getFloatOr(json, "lfWaveFrequency", lfWaveFrequency)
        lfWaveChoppy = JsonHelper.getFloatOr(json, "lfWaveChoppy", lfWaveChoppy)
        lfWindSpeed = JsonHelper.getFloatOr(json, "lfWindSpeed", lfWindSpeed)
        allowFoam = JsonHelper.getBooleanOr(json, "allowFoam", allowFoam)
        allowInteractive = JsonHelper.getBooleanOr(json, "allowInteractive", allowInteractive)
    }

    /**
     * Scene units per metre for a water area of the given size in pixels, seen from camY metres
     * high; the direction of view follows angleX.
     */
    fun computeProjection(size: Int) {
        // With camY 1.5 and size 100, sqrt gives 10, so unitsToMeters is 0.15. A size of 0 or less
        // gives 1, which avoids dividing by zero.
        unitsToMeters = if (size > 0) camY / Math.sqrt(size.toDouble()).toFloat() else 1f
        // Math.cos takes radians, so angleX is in radians; with angleX 0, dirZ is 1.
        dirZ = Math.cos(angleX.toDouble()).toFloat()
    }

    /**
     * Frozen water: no waves, flow, foam or touch ripples.
     */
    fun setIceParameters() {
        // Frequencies, choppiness, colour and reflection settings are left as they were, so only
        // motion, foam and touch are turned off.
        waveHeight = 0f
        lfWaveHeight = 0f
        windSpeed = 0f
        lfWindSpeed = 0f
        waterSpeed = 0f
        waterSpeedLf = 0f
        allowFoam = false
        allowInteractive = false
    }

    /**
     * macros is copied into a new set, so adding a macro to the clone leaves this config
     * unchanged.
     */
    fun clone(): WaterConfig {
        val c = WaterConfig()
        c.type = type
        c.flowDirectionType = flowDirectionType
        c.flowDirection = Vector2(flowDirection)
        c.macros = LinkedHashSet(macros)
        c.color = color
        c.horizonLevel = horizonLevel
        c.camY = camY
        c.angleX = angleX
        c.biasY = biasY
        c.dirZ = dirZ
        c.unitsToMeters = unitsToMeters
        c.fresnelF0 = fresnelF0
        c.opacity = opacity
        c.reflectionPercent = reflectionPercent
        c.lengthyReflections = lengthyReflections
        c.smoothReflections = smoothReflections
        c.smoothReflectionsMax = smoothReflectionsMax
        c.waveHeight = waveHeight
        c.waveFrequency = waveFrequency
        c.windSpeed = windSpeed
        c.waterSpeed = waterSpeed
        c.waterSpeedLf = waterSpeedLf
        c.lfWaveHeight = lfWaveHeight
        c.lfWaveFrequency = lfWaveFrequency
        c.lfWaveChoppy = lfWaveChoppy
        c.lfWindSpeed = lfWindSpeed
        c.allowFoam = allowFoam
        c.allowInteractive = allowInteractive
        return c
    }
}
