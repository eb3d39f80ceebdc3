package random

/** Random numbers from a seed: the same seed gives the same numbers in the same order. */
class SeededRandom(seed: Float) {
    private val random = java.util.Random(seed.toRawBits().toLong())

    /** The next number, from 0 (included) to 1 (excluded). */
    fun next(): Double = random.nextDouble()
}
