/*
 * Turns JSON number text into a Double through the default Json instance; integer text such as 4
 * gives 4.0.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Malformed or non-numeric input throws SerializationException.
 */
object InternalCheckListDoubleDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Double.serializer(), p1)
    }
}
