/*
 * Finds Throwable's addSuppressed by reflection once, in a holder object, and exposes an
 * overridable random source.
 */
package support

import kotlin.random.Random
import java.lang.reflect.Method

open class SuppressionHelper {
    private object ReflectCache {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Picks the first public method named addSuppressed whose last parameter is Throwable.
            addSuppressedMethod = methods.firstOrNull {  t ->
                t.name == "addSuppressed" && t.parameterTypes.lastOrNull() == (Throwable::class.java)
            }
            getSuppressedMethod = methods.firstOrNull { it.getName() == "getSuppressed" }
        }

    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no such method was found, the call does nothing.
        ReflectCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newStrategy(): Random {
        return Random.Default
    }
}
