package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Encodes the same way as InternalCheckListExtractDefault3, through the serializer resolved for
 * Any.
 */
object JsonQueryExtractDefault1 : (Any) -> String {
  // Any stands in for the reified type parameter.
  override fun invoke(it: Any) = Json.encodeToString(serializer<Any>(), it)
}
