/*
 * Writes a Float as JSON number text through the default Json configuration, producing text that
 * BetweenFloatDecoder reads back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenFloatEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be a Float, and NaN or infinity throws.
		return Json.Default.encodeToString(Float.serializer() as SerializationStrategy<Any>, it)
	}
}
