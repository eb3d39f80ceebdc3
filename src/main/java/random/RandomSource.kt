package random

import kotlin.random.Random

/**
 * Source of uniform random numbers in [0, 1). The shared instance draws from the calling thread's
 * generator (ThreadLocalRandomSource); a seeded one repeats its sequence.
 */
open class RandomSource(private val generator: Random) {
    fun nextFloat(): Float = generator.nextFloat()

    fun nextDouble(): Double = generator.nextDouble()

    fun next(): Float = nextFloat()

    fun nextFraction(): Double = nextDouble()

    companion object {
        @JvmStatic
        val instance = RandomSource(ThreadLocalRandomSource())

        @JvmStatic
        val shared: RandomSource get() = instance

        @JvmStatic
        val Default: RandomSource get() = instance

        @JvmStatic
        val random: RandomSource get() = instance

        fun nextFloat(): Float = instance.nextFloat()

        @JvmStatic
        fun sample(): Float = instance.nextFloat()
    }
}
