package yo.lib.gl.town.man

/**
 * Body proportions of children by age: a child is smaller than a grown-up, with a head that is
 * larger for its body. Both reach 1 at 18.
 */
object AnthropoUtil {
    private const val GROWN_UP_AGE = 18f

    /**
     * Body scale: about 0.55 at 4 years, growing evenly to 1 at 18.
     */
    fun getInfantScaleForAge(age: Float): Float {
        if (age.isNaN() || age >= GROWN_UP_AGE) return 1f
        val a = age.coerceAtLeast(2f)
        return 0.55f + 0.45f * (a - 4f).coerceAtLeast(0f) / (GROWN_UP_AGE - 4f)
    }

    /**
     * Head scale: shrinks less than the body, about 0.8 at 4 years.
     */
    fun getInfantHeadScaleForAge(age: Float): Float {
        if (age.isNaN() || age >= GROWN_UP_AGE) return 1f
        val a = age.coerceAtLeast(2f)
        return 0.8f + 0.2f * (a - 4f).coerceAtLeast(0f) / (GROWN_UP_AGE - 4f)
    }
}
