package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Encodes the same way as InternalCheckListExtractDefault3, through the serializer of the value's
 * runtime class.
 */
object JsonQueryExtractDefault1 : (Any) -> String {
  // The runtime class stands in for the reified type parameter.
  override fun invoke(it: Any) = Json.encodeToString(serializer(it.javaClass), it)
}
