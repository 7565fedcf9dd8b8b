package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Decodes the same way as InternalCheckListExtractDefault4 and returns the result untyped as Any?.
 */
object JsonQueryExtractDefault2 : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(JsonElement.serializer(), it)
}
