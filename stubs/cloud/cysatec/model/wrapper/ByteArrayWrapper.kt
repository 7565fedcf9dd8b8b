// Stand-in for the cloud client library's ByteArrayWrapper, which can't be had: binary data that a
// model stores as a Base64 string.
package cloud.cysatec.model.wrapper

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Wraps bytes so equality and hashing compare contents; its serializer writes and reads one Base64
 * string.
 */
@Serializable(with = ByteArrayWrapperSerializer::class)
class ByteArrayWrapper(val data: ByteArray) {
    override fun equals(other: Any?) = other is ByteArrayWrapper && data.contentEquals(other.data)
    override fun hashCode() = data.contentHashCode()
}

object ByteArrayWrapperSerializer : KSerializer<ByteArrayWrapper> {
    override val descriptor = PrimitiveSerialDescriptor("ByteArrayWrapper", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ByteArrayWrapper) =
        encoder.encodeString(Base64.getEncoder().encodeToString(value.data))
    override fun deserialize(decoder: Decoder) = ByteArrayWrapper(Base64.getDecoder().decode(decoder.decodeString()))
}
