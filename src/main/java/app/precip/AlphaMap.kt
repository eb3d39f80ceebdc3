package app.precip

/**
 * How strongly rain shows against a sky of that luminance (0 dark to 1 bright): the streaks are
 * light, so they show most against a dark sky and least against a bright one.
 */
class AlphaMap {
    operator fun get(luminance: Float): Float? {
        if (luminance.isNaN()) return null
        val l = luminance.coerceIn(0f, 1f)
        return 1f - 0.6f * l
    }
}
