/*
 * Turns JSON number text into a Double through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Integer text such as 3 still decodes, as 3.0.
 */
object ExtractPrimitiveKindDoubleDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Double.serializer(), p1)
    }
}
