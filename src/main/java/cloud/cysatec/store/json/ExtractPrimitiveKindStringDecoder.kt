/*
 * Turns quoted JSON text into a String through the default Json instance, resolving escape
 * sequences, the reverse of ExtractPrimitiveKindStringEncoder.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be quoted JSON; "abc" yields abc, and bare abc throws.
 */
object ExtractPrimitiveKindStringDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(String.serializer(), p1)
    }
}
