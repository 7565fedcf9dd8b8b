/*
 * Writes a Short as JSON number text through the default Json instance, e.g. 5 gives 5, for
 * ExtractPrimitiveKindShortDecoder to read.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * p1 must be a Short; an Int fails even when in range.
 */
object ExtractPrimitiveKindShortEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Short.serializer() as SerializationStrategy<Any>, p1)
    }
}
