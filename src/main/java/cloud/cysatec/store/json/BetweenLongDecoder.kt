/*
 * Parses JSON number text into a Long with the default Json configuration; fractional text such as
 * 1.5 throws.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenLongDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Values beyond the Long range throw rather than overflowing silently.
		return Json.Default.decodeFromString(Long.serializer(), it)
	}
}
