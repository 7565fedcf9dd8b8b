/*
 * Parses any JSON text into a kotlinx JsonElement tree, so the text 5 yields JsonPrimitive(5)
 * rather than a Kotlin number.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Decodes the same way as InternalCheckListGenericDecoder and returns the result untyped as Any?.
 */
object JsonQueryGenericDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(JsonElement.serializer(), it)
}
