/*
 * Turns JSON text into a Char through the default Json configuration, the reverse of
 * BetweenCharEncoder; malformed text throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenCharDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Input must be a JSON string of exactly one character, so "\"xy\"" throws.
		return Json.Default.decodeFromString(Char.serializer(), it)
	}
}
