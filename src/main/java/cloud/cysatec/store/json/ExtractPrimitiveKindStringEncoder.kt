/*
 * Writes a String as JSON text through the default Json instance; an argument that is not a String
 * fails during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Adds quotes and escapes, so abc becomes "abc".
 */
object ExtractPrimitiveKindStringEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(String.serializer() as SerializationStrategy<Any>, p1)
    }
}
