/*
 * Writes a Boolean as JSON text through the default Json configuration, so BetweenBooleanDecoder
 * can read the result back unchanged.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenBooleanEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be a Boolean, written as bare true or false.
		return Json.Default.encodeToString(Boolean.serializer() as SerializationStrategy<Any>, it)
	}
}
