/*
 * Turns JSON number text into an Int through the default Json instance; fractional or out-of-range
 * numbers throw.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ExtractPrimitiveKindIntDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Surrounding whitespace is tolerated, but trailing non-whitespace such as "1x" throws.
		return Json.Default.decodeFromString(Int.serializer(), it)
	}
}
