/*
 * Turns JSON number text into a Float through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Decoding narrows to Float, so long decimals may lose precision.
 */
object InternalCheckListFloatDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Float.serializer(), p1)
    }
}
