/*
 * Turns JSON number text into a Byte through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Numbers outside -128..127, for example 300, fail to decode.
 */
object ExtractPrimitiveKindByteDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Byte.serializer(), p1)
    }
}
