/*
 * Parses JSON number text into an Int with the default Json configuration; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenIntDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Fractional or out-of-range input, such as "3.5", throws rather than being truncated.
		return Json.Default.decodeFromString(Int.serializer(), it)
	}
}
