package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Decodes the same way as InternalCheckListExtractDefault4 and returns the result untyped as Any?.
 */
object JsonQueryExtractDefault2 : (String) -> Any? {
  // Any stands in for the reified type parameter.
  override fun invoke(it: String) = Json.decodeFromString(serializer<Any>(), it)
}
