/*
 * Turns JSON string text into a Char through the default Json instance, the reverse of
 * ExtractPrimitiveKindCharEncoder.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Expects a quoted JSON string of exactly one character.
 */
object ExtractPrimitiveKindCharDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Char.serializer(), p1)
    }
}
