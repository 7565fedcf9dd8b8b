/*
 * Writes a String as quoted JSON text through the default Json instance, for
 * InternalCheckListEnumDecoder to read back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Non-String values throw at the cast instead of being converted.
 */
object InternalCheckListEnumEncoder : (Any) -> String {
    override fun invoke(p1: Any): String {
        return Json.encodeToString(String.serializer() as SerializationStrategy<Any>, p1)
    }
}
