package converter

import java.lang.reflect.Type

/**
 * Converts a value of type F into a T.
 */
fun interface ValueConverter<F, T> {
    @Throws(java.io.IOException::class)
    fun convert(value: F): T

    /**
     * Makes the converter for a type.
     */
    abstract class Factory {
        abstract fun create(type: Type): ValueConverter<http.HttpBody, *>?
    }
}
