/*
 * Serial descriptor that always reports itself as inline. It compares equal to another inline
 * descriptor that has the same serial name, type parameters, and per-element names and kinds.
 */
package app.serialization

internal class InlineSerialDescriptor(
    name: String,
    generatedSerializer: GeneratedSerializer<*>
) : AbstractSerialDescriptor(name, generatedSerializer, 1) {
    private val inlined: Boolean

    init {
        inlined = true
    }

    override val isInline: Boolean
        get() = inlined

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InlineSerialDescriptor) return false
        if (serialName != other.serialName) return false
        if (!other.isInline) return false
        if (!typeParameterDescriptors.contentEquals(other.typeParameterDescriptors)) return false
        val count = elementsCount
        if (count != other.elementsCount) return false
        // Elements are compared only by serial name and kind, not by their own elements, so nested
        // differences do not affect equality.
        for (i in 0 until count) {
            if (getElementDescriptor(i).serialName != other.getElementDescriptor(i).serialName) return false
            if (getElementDescriptor(i).kind != other.getElementDescriptor(i).kind) return false
        }
        return true
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31
    }
}
