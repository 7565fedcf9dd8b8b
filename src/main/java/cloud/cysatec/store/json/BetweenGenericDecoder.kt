/*
 * Parses JSON text of any shape, whether object, array or primitive, with the default Json
 * configuration; malformed text throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object BetweenGenericDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// The text names no type, so it decodes to a JsonElement.
		return Json.Default.decodeFromString(JsonElement.serializer(), it)
	}
}
