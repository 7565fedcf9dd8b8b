/*
 * Writes a Double as JSON number text through the default Json instance; an argument of another
 * type fails the unchecked cast during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * With default Json settings, NaN or infinite values throw instead of encoding.
 */
object ExtractPrimitiveKindDoubleEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Double.serializer() as SerializationStrategy<Any>, p1)
    }
}
