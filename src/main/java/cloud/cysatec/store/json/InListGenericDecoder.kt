/*
 * Parses JSON text of any shape with the default Json instance; malformed text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object InListGenericDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        // The text names no type, so it decodes to a JsonElement.
        return Json.decodeFromString(JsonElement.serializer(), p1)
    }
}
