/*
 * Parses JSON number text into a Double with the default Json configuration; non-numeric text
 * throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenDoubleDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Integer text also decodes here, e.g. "2" becomes 2.0.
		return Json.Default.decodeFromString(Double.serializer(), it)
	}
}
