package random

/**
 * Makes a new item on demand; a list of suppliers is picked from by weight.
 */
class WeightedSupplier<out T>(@JvmField val weight: Float, private val supplier: () -> T) {
    fun get(): T = supplier()

    companion object {
        /**
         * Picks a supplier with a chance proportional to its weight and returns what it makes.
         */
        @JvmStatic
        fun <T> pick(suppliers: List<WeightedSupplier<T>>): T {
            var total = 0f
            for (s in suppliers) total += s.weight
            var r = RandomSource.instance.nextFloat() * total
            for (s in suppliers) {
                r -= s.weight
                if (r < 0) return s.get()
            }
            return suppliers[suppliers.size - 1].get()
        }
    }
}
