// Stand-in for the cloud client library's EnumWrapper, which can't be had: an enum value that a
// model stores as the enum's name.
package net.combase.korona.pos.next

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = EnumWrapperSerializer::class)
data class EnumWrapper<T : Enum<T>>(val value: T)

/**
 * Writes the wrapped enum exactly as the enum's own serializer does, as its name.
 */
class EnumWrapperSerializer<T : Enum<T>>(private val valueSerializer: KSerializer<T>) : KSerializer<EnumWrapper<T>> {
    override val descriptor = valueSerializer.descriptor
    override fun serialize(encoder: Encoder, value: EnumWrapper<T>) = valueSerializer.serialize(encoder, value.value)
    override fun deserialize(decoder: Decoder) = EnumWrapper(valueSerializer.deserialize(decoder))
}
