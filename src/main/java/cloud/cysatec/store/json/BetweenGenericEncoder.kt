/*
 * Writes any serializable value as JSON text with the default Json configuration; a class without
 * a serializer throws.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object BetweenGenericEncoder : (Any) -> String {
	override fun invoke(it: Any): String {
		// The serializer comes from the runtime class of it.
		return Json.Default.encodeToString(serializer(it.javaClass), it)
	}
}
