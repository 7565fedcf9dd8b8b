/*
 * Parses JSON number text into a Short with the default Json configuration; non-numeric text
 * throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenShortDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Numbers outside -32768..32767 throw instead of wrapping into range.
		return Json.Default.decodeFromString(Short.serializer(), it)
	}
}
