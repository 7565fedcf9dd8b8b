/*
 * Encodes an Int as bare JSON number text, so 42 becomes 42; the serializer cast is unchecked, so
 * the argument's type is tested only while encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * p1 must be an Int; a Long fails the cast.
 */
object InternalCheckListIntEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(Int.serializer() as SerializationStrategy<Any>, p1)
    }
}
