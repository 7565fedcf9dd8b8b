/*
 * Writes a Byte as JSON number text through the default Json configuration, producing text
 * BetweenByteDecoder reads back as the same value.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object BetweenByteEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so the argument must be a Byte, e.g. 7 encodes to "7".
		return Json.Default.encodeToString(Byte.serializer() as SerializationStrategy<Any>, it)
	}
}
