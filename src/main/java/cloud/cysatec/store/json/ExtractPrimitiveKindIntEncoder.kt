/*
 * Writes an Int through the default Json instance, e.g. 42 gives the text 42, which
 * ExtractPrimitiveKindIntDecoder reads back unchanged.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ExtractPrimitiveKindIntEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be an Int, written as a bare JSON number.
		return Json.Default.encodeToString(Int.serializer() as SerializationStrategy<Any>, it)
	}
}
