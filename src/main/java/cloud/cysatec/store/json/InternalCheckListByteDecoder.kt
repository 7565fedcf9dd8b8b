/*
 * Turns JSON number text into a Byte through the default Json instance; non-numeric text throws
 * SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Numbers outside -128..127, such as 300, throw instead of wrapping around.
 */
object InternalCheckListByteDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(Byte.serializer(), it)
}
