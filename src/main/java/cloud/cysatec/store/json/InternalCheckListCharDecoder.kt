/*
 * Turns JSON string text into a Char through the default Json instance; malformed text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Same rule as other char decoders: exactly one quoted character.
 */
object InternalCheckListCharDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Char.serializer(), p1)
    }
}
