/*
 * Writes a Byte as JSON number text through the default Json instance, e.g. -1 gives -1, read back
 * by ExtractPrimitiveKindByteDecoder.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * p1 must be a Byte; the unchecked cast fails when encoding otherwise.
 */
object ExtractPrimitiveKindByteEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Byte.serializer() as SerializationStrategy<Any>, p1)
    }
}
