/*
 * Turns JSON text into a Boolean through the default Json instance, the reverse of
 * InternalCheckListBooleanEncoder.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Accepts the JSON literals true or false; any other text throws.
 */
object InternalCheckListBooleanDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(Boolean.serializer(), it)
}
