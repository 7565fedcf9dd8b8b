/*
 * Reads JSON string text into a String with the default Json configuration, resolving escape
 * sequences along the way.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenStringDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Only quoted JSON strings decode here, and a bare number such as 5 throws.
		return Json.Default.decodeFromString(String.serializer(), it)
	}
}
