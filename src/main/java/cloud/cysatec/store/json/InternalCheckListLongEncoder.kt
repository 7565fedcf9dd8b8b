/*
 * Encodes a Long as bare JSON number text, so 5L becomes 5; the unchecked cast leaves the type
 * test to the moment of encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * p1 must be a Long; an Int fails even when small.
 */
object InternalCheckListLongEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Long.serializer() as SerializationStrategy<Any>, p1)
    }
}
