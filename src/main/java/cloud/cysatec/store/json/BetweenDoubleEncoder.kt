/*
 * Writes a Double as JSON number text with the default Json configuration, the reverse of
 * BetweenDoubleDecoder; an argument of another type fails during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenDoubleEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// NaN and the infinities throw, because Json.Default disallows special floating-point
		// values.
		return Json.Default.encodeToString(Double.serializer() as SerializationStrategy<Any>, it)
	}
}
