/*
 * Turns JSON number text into a Long through the default Json instance, the reverse of
 * ExtractPrimitiveKindLongEncoder.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Values beyond the Long range, or with fractions, fail to decode.
 */
object ExtractPrimitiveKindLongDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Long.serializer(), p1)
    }
}
