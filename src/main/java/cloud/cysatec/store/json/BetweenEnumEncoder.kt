/*
 * Writes a String as a quoted JSON string with the default Json configuration, escaping quotes and
 * backslashes, for BetweenEnumDecoder to read back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenEnumEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so a non-String argument fails only once encoding starts, e.g.
		// abc becomes "abc".
		return Json.Default.encodeToString(String.serializer() as SerializationStrategy<Any>, it)
	}
}
