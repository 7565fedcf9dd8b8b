/*
 * Turns JSON string text into a plain String through the default Json configuration, so the result
 * is text, not an enum constant.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenEnumDecoder : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// Input must be a quoted JSON string: "\"abc\"" decodes to abc, while bare abc throws.
		return Json.Default.decodeFromString(String.serializer(), it)
	}
}
