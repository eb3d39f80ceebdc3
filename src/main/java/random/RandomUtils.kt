/*
 * Most helpers here turn one draw from next() into a value in a range, an index or an element; the
 * one-line names further down only forward to randomFloat, randomInt, randomLong, weightedIndex,
 * randomElement or WeightedSupplier.pick, so a change to those reaches every alias.
 */
package random

import app.render.Vector2
import kotlin.random.Random

/**
 * Random helpers over [RandomSource.instance]. A range given as a [Vector2] runs from x to y; the
 * integer forms include both ends.
 */
object RandomUtils {
    /**
     * All draws except seedFromTime's go through the shared instance here.
     */
    private fun next(): Float = RandomSource.instance.nextFloat()

    /**
     * Scales a fraction in [0, 1) onto the span: min 2, max 5 and a draw of 0.5 give 3.5.
     */
    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * next()

    @JvmStatic
    fun randomFloat(range: Vector2): Float = randomFloat(range.x, range.y)

    @JvmStatic
    fun randomFloat(max: Long): Float = randomFloat(0f, max.toFloat())

    /**
     * Floors the draw times the count max - min + 1 and adds min: 1 to 6 with a draw of 0.99 gives
     * 1 + 5 = 6. The cap keeps a product that rounds up to the count in range, and makes
     * randomInt(0, -1) return -1.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = min + (next() * (max - min + 1)).toInt().coerceAtMost(max - min)

    @JvmStatic
    fun randomLong(min: Long, max: Long): Long = min + (next() * (max - min + 1)).toLong().coerceAtMost(max - min)

    /**
     * Truncates the float toward zero: range (2, 5) and a draw of 4.7 give 4.
     */
    @JvmStatic
    fun randomLong(range: Vector2): Long = randomFloat(range).toLong()

    @JvmStatic
    fun randomInRange(range: Vector2): Float = randomFloat(range)

    /** Index i drawn with probability weights[i] / sum of the weights. */
    @JvmStatic
    fun weightedIndex(weights: FloatArray): Int {
        // Subtracts each weight from a point drawn in [0, sum): weights [1, 3] and a draw of 0.5
        // give r = 2, then 1, then -2, so index 1.
        var sum = 0f
        for (w in weights) sum += w
        var r = next() * sum
        for (i in weights.indices) {
            r -= weights[i]
            // A weight of zero never takes r below zero here, so such an index is chosen only
            // through the fallback below.
            if (r < 0) return i
        }
        // Reached when rounding leaves r at zero or above, or when all weights are zero; an empty
        // array gives -1.
        return weights.size - 1
    }

    /**
     * An empty array asks randomInt(0, -1) for an index and so fails on index -1.
     */
    @JvmStatic
    fun randomElement(items: IntArray): Int = items[randomInt(0, items.size - 1)]

    @JvmStatic
    fun <T> randomElement(items: Array<T>): T = items[randomInt(0, items.size - 1)]

    @JvmStatic
    fun <T> randomElement(items: List<T>): T = items[randomInt(0, items.size - 1)]

    /** A fraction in [0, 1) that stays the same within each period of [minutes] from [timeMs]. */
    @JvmStatic
    fun seedFromTime(timeMs: Long, minutes: Float): Float = Random(timeMs / (minutes * 60000).toLong()).nextFloat()

    // The other names that callers use for the same operations.
    @JvmStatic fun randomBetween(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun randomBetween(min: Int, max: Int): Int = randomInt(min, max)
    @JvmStatic fun between(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun randomRange(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun randomRange(min: Int, max: Int): Int = randomInt(min, max)
    @JvmStatic fun randomRange(range: Vector2): Float = randomFloat(range)
    @JvmStatic fun randomFloatInRange(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun funnyRandom(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun nextFloat(min: Float, max: Float): Float = randomFloat(min, max)
    @JvmStatic fun nextInt(min: Int, max: Int): Int = randomInt(min, max)
    @JvmStatic fun randomIntInRange(min: Int, max: Int): Int = randomInt(min, max)
    /**
     * Widens both ends first, so the count max - min + 1 is taken in Long.
     */
    @JvmStatic fun randomLong(min: Int, max: Int): Long = randomLong(min.toLong(), max.toLong())
    @JvmStatic fun randomFromRange(range: Vector2): Float = randomFloat(range)
    @JvmStatic fun fromRange(range: Vector2): Float = randomFloat(range)
    @JvmStatic fun inRange(range: Vector2): Float = randomFloat(range)
    @JvmStatic fun randomValue(range: Vector2): Float = randomFloat(range)
    @JvmStatic fun pickWeightedIndex(weights: FloatArray): Int = weightedIndex(weights)
    @JvmStatic fun randomIndex(weights: FloatArray): Int = weightedIndex(weights)
    @JvmStatic fun pick(items: IntArray): Int = randomElement(items)
    @JvmStatic fun <T> pick(items: Array<T>): T = randomElement(items)
    @JvmStatic fun <T> pick(items: List<T>): T = randomElement(items)
    /** Picks a supplier by its weight and returns what it makes. */
    @JvmStatic @JvmName("pickSupplied") fun <T> pick(suppliers: List<WeightedSupplier<T>>): T = WeightedSupplier.pick(suppliers)
    @JvmStatic fun pickRandom(items: IntArray): Int = randomElement(items)
    @JvmStatic fun <T> pickRandom(items: Array<T>): T = randomElement(items)
    @JvmStatic fun <T> pickRandom(items: List<T>): T = randomElement(items)
    @JvmStatic fun pickElement(items: IntArray): Int = randomElement(items)
    @JvmStatic fun randomItem(items: IntArray): Int = randomElement(items)
    @JvmStatic fun <T> randomItem(items: Array<T>): T = randomElement(items)
    @JvmStatic fun <T> randomItem(items: List<T>): T = randomElement(items)
    @JvmStatic fun randomStringItem(items: List<String>): String = randomElement(items)
}
