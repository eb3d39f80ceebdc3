package landscape

/**
 * Fills ct with the light of the landscape at [distance], for the given kind of surface.
 */
@JvmOverloads
fun LandscapeContext.applyLightTransform(ct: FloatArray, distance: Float, kind: String = LandscapeContext.GROUND) {
    updateColorTransform(ct, distance, kind)
}
