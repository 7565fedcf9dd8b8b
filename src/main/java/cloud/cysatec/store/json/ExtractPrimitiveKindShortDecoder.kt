/*
 * Turns JSON number text into a Short through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Numbers outside -32768..32767 fail to decode.
 */
object ExtractPrimitiveKindShortDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Short.serializer(), p1)
    }
}
