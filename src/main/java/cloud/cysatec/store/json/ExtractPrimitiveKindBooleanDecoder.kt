/*
 * Turns JSON text into a Boolean through the default Json instance, the reverse of
 * ExtractPrimitiveKindBooleanEncoder, and never returns null.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Accepts only JSON true or false; malformed input throws SerializationException.
 */
object ExtractPrimitiveKindBooleanDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Boolean.serializer(), p1)
    }
}
