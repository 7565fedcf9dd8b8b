/*
 * Writes a Char as JSON string text with the default Json configuration; characters such as a
 * double quote are escaped in the output.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenCharEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, and a Char encodes as a one-character JSON string, e.g. 'x' gives
		// "\"x\"".
		return Json.Default.encodeToString(Char.serializer() as SerializationStrategy<Any>, it)
	}
}
