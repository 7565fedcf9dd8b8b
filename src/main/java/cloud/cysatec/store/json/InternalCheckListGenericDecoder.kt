/*
 * Parses JSON text of any shape, whether object, array or primitive, through the default Json
 * instance; malformed text throws SerializationException.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Decodes JSON text to a JsonElement, as the text names no type; pairs with
 * InternalCheckListGenericEncoder.
 */
object InternalCheckListGenericDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(JsonElement.serializer(), it)
}
