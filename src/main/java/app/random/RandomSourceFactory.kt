package app.random

import random.RandomSource
import kotlin.random.Random

/** Makes seeded random sources: the same seed gives the same numbers. */
object RandomSourceFactory {
    fun create(seed: Long): RandomSource = RandomSource(Random(seed))
}
