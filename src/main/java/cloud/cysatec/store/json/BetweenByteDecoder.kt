/*
 * Parses JSON number text into a Byte with the default Json configuration; malformed text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenByteDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Numbers outside -128..127 throw instead of wrapping, so 200 is rejected.
		return Json.Default.decodeFromString(Byte.serializer(), it)
	}
}
