/*
 * Writes a Short as JSON number text through the default Json configuration, in the form
 * BetweenShortDecoder reads back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenShortEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be a Short, e.g. -5 encodes to "-5".
		return Json.Default.encodeToString(Short.serializer() as SerializationStrategy<Any>, it)
	}
}
