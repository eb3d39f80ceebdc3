/*
 * Describes a class to kotlinx.serialization as a CLASS structure whose elements are named by
 * their positions, "0", "1" and so on. The element descriptors come lazily from the generated
 * serializer. Without a serializer, both descriptor arrays are empty.
 */
package app.serialization

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * Descriptor of a class whose elements are described by its generated serializer; elements are
 * named by their index.
 */
@OptIn(SealedSerializationApi::class)
open class AbstractSerialDescriptor(
    override val serialName: String,
    private val generatedSerializer: GeneratedSerializer<*>?,
    final override val elementsCount: Int
) : SerialDescriptor {
    override val kind: SerialKind
        get() = StructureKind.CLASS

    val typeParameterDescriptors: Array<SerialDescriptor> by lazy {
        generatedSerializer?.typeParametersSerializers()?.map { it.descriptor }?.toTypedArray() ?: emptyArray()
    }

    /**
     * Built on first use, so the child serializers are asked for only when an element descriptor
     * is first needed. An index with no child descriptor, such as any index when there is no
     * serializer, throws ArrayIndexOutOfBoundsException.
     */
    private val childDescriptors: Array<SerialDescriptor> by lazy {
        generatedSerializer?.childSerializers()?.map { it.descriptor }?.toTypedArray() ?: emptyArray()
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor = childDescriptors[index]

    override fun getElementName(index: Int): String = index.toString()

    /**
     * Reverses getElementName: "2" gives 2, and a non-numeric name gives UNKNOWN_NAME.
     */
    override fun getElementIndex(name: String): Int = name.toIntOrNull() ?: CompositeDecoder.UNKNOWN_NAME

    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()

    override fun isElementOptional(index: Int): Boolean = false

    /**
     * Only the serial name and element count are compared, so descriptors with the same name and
     * count but different serializers are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is AbstractSerialDescriptor && serialName == other.serialName && elementsCount == other.elementsCount

    override fun hashCode(): Int = serialName.hashCode() * 31 + elementsCount
}
