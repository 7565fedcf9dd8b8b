/*
 * Writes a Float as JSON number text through the default Json instance, for
 * ExtractPrimitiveKindFloatDecoder to read back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * p1 must be a Float; a Double fails the cast.
 */
object ExtractPrimitiveKindFloatEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Float.serializer() as SerializationStrategy<Any>, p1)
    }
}
