/*
 * Turns JSON text back into a Boolean using the default Json configuration; malformed text throws
 * SerializationException rather than returning null.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenBooleanDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// The decoded value is a non-null Boolean, even though the declared return type is Any?.
		return Json.Default.decodeFromString(Boolean.serializer(), it)
	}
}
