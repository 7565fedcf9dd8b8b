/*
 * Writes a Boolean as JSON text through the default Json instance, producing true or false for
 * ExtractPrimitiveKindBooleanDecoder to read back.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ExtractPrimitiveKindBooleanEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The cast is unchecked, so a non-Boolean argument fails during encoding.
		return Json.Default.encodeToString(Boolean.serializer() as SerializationStrategy<Any>, it)
	}
}
