// Stand-in for the cloud client library's ExtendedSerializer, which can't be had: how the models
// store a type as a JSON primitive, so that JSON path queries can compare and read it.
package cloud.cysatec.model.serializer

import java.util.Base64
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

interface ExtendedSerializer<T> {
    val primitiveKind: PrimitiveKind
    fun serialize(value: T): String
    fun deserialize(value: Comparable<*>): T
}

/**
 * UUIDs are stored as their text; the models use it through @file:UseSerializers.
 */
object UUIDSerializer : KSerializer<UUID>, ExtendedSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override val primitiveKind = PrimitiveKind.STRING
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(serialize(value))
    override fun deserialize(decoder: Decoder): UUID = deserialize(decoder.decodeString())
    override fun serialize(value: UUID) = value.toString()
    override fun deserialize(value: Comparable<*>): UUID = UUID.fromString(value.toString())
}

/**
 * Byte arrays are stored Base64 encoded, as ByteArrayWrapper writes them.
 */
object ByteArraySerializer : ExtendedSerializer<ByteArray> {
    override val primitiveKind = PrimitiveKind.STRING
    override fun serialize(value: ByteArray): String = Base64.getEncoder().encodeToString(value)
    override fun deserialize(value: Comparable<*>): ByteArray = Base64.getDecoder().decode(value.toString())
}

/**
 * The serializer of a type that the models store as a JSON primitive of another kind, or null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>?.getSerializer(): ExtendedSerializer<T>? = when (this) {
    UUID::class -> UUIDSerializer
    ByteArray::class -> ByteArraySerializer
    else -> null
} as ExtendedSerializer<T>?
