/*
 * Writes an Int as JSON number text with the default Json configuration, the form
 * BetweenIntDecoder reads back unchanged.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenIntEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be an Int, e.g. 42 encodes to "42".
		return Json.Default.encodeToString(Int.serializer() as SerializationStrategy<Any>, it)
	}
}
