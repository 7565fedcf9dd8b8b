package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Decodes the same way as InternalCheckListExtractDefault2 and needs a quoted JSON string.
 */
object InternalCheckListExtractDefault22 : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(String.serializer(), it)
}
