package app.serialization

import kotlinx.serialization.KSerializer

/**
 * Serializer that hands out the serializers of its elements and of its type parameters.
 */
interface GeneratedSerializer<T> : KSerializer<T> {
    fun childSerializers(): Array<KSerializer<*>>

    fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
