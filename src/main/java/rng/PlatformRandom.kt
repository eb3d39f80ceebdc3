/*
 * Forwards Kotlin Random calls to the subclass's java.util.Random, so both share one sequence.
 */
package rng

import java.util.Random

/**
 * A kotlin.random.Random drawing its bits from a java.util.Random that subclasses supply.
 */
abstract class PlatformRandom : kotlin.random.Random() {
    abstract val impl: Random

    /**
     * Keeps the top bitCount bits of one int; for bitCount 0 the mask is zero, so the result is 0.
     */
    override fun nextBits(bitCount: Int): Int = impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = impl.nextInt()

    override fun nextInt(until: Int): Int = impl.nextInt(until)

    override fun nextLong(): Long = impl.nextLong()

    override fun nextBoolean(): Boolean = impl.nextBoolean()

    override fun nextDouble(): Double = impl.nextDouble()

    override fun nextFloat(): Float = impl.nextFloat()
}
