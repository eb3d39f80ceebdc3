package random

/**
 * A repeatable random order of the indices 0 until size from a seed. In each run of [distinct]
 * draws no index comes twice (with distinct == size every run is a shuffle of all the indices);
 * after [length] draws the sequence starts over.
 */
class RandomIndexSequence(size: Int, distinct: Int, private val length: Int, seed: Float) {
    private val indices = IntArray(length)
    private var cursor = 0

    init {
        val random = SeededRandom(seed)
        val bag = (0 until size).toMutableList()
        val run = distinct.coerceIn(1, size)
        var i = 0
        while (i < length) {
            // Fisher-Yates over the whole bag, of which the first run indices are taken.
            for (j in bag.size - 1 downTo 1) {
                val k = (random.next() * (j + 1)).toInt()
                val t = bag[j]
                bag[j] = bag[k]
                bag[k] = t
            }
            var j = 0
            while (j < run && i < length) {
                indices[i++] = bag[j++]
            }
        }
    }

    fun next(): Int {
        val index = indices[cursor]
        cursor = (cursor + 1) % length
        return index
    }
}
