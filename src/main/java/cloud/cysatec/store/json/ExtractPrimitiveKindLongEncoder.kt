/*
 * Writes a Long as JSON number text through the default Json instance; an argument that is not a
 * Long fails during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Written as plain digits, so 9223372036854775807 keeps every digit.
 */
object ExtractPrimitiveKindLongEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Long.serializer() as SerializationStrategy<Any>, p1)
    }
}
