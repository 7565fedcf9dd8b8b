/*
 * Parses JSON number text into a Float with the default Json configuration; non-numeric text
 * throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenFloatDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Input is parsed as a Float, so "0.1" gives 0.1f with only Float precision.
		return Json.Default.decodeFromString(Float.serializer(), it)
	}
}
