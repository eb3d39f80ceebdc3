package random

import app.util.Tuple

/**
 * Picks one of its items at random, each with a chance proportional to its weight (the weights
 * need not sum to one).
 */
class WeightedRandom<T>(items: Array<out Tuple<Float, T>>) {
    private val weights = FloatArray(items.size) { items[it].first }
    private val values: List<T> = items.map { it.second }
    private val total = weights.sum()

    constructor(vararg pairs: Pair<Float, T>) : this(pairs.map { Tuple(it.first, it.second) }.toTypedArray())

    fun next(): T {
        var r = RandomSource.instance.nextFloat() * total
        for (i in weights.indices) {
            r -= weights[i]
            if (r < 0) return values[i]
        }
        return values[values.size - 1]
    }

    fun random(): T = next()
}
