/*
 * Encodes a Long as JSON text with the default Json configuration, e.g. -3 gives -3, for
 * BetweenLongDecoder to read back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenLongEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, and a Long is written as a plain JSON number, not quoted.
		return Json.Default.encodeToString(Long.serializer() as SerializationStrategy<Any>, it)
	}
}
