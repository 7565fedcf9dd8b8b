/*
 * Turns JSON number text into a Float through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ExtractPrimitiveKindFloatDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// The result is a Float boxed as Any?, and it is never null.
		return Json.Default.decodeFromString(Float.serializer(), it)
	}
}
