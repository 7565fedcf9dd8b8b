/*
 * Writes a Char as JSON text through the default Json instance; an argument that is not a Char
 * fails during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Encodes p1 as a quoted one-character JSON string, for example "a".
 */
object ExtractPrimitiveKindCharEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Char.serializer() as SerializationStrategy<Any>, p1)
    }
}
