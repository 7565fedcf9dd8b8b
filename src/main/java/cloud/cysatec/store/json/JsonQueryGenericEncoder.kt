package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Encodes the same way as InternalCheckListGenericEncoder, through the serializer of the value's
 * runtime class.
 */
object JsonQueryGenericEncoder : (Any) -> String {
  // The runtime class stands in for the reified type parameter.
  override fun invoke(it: Any) = Json.encodeToString(serializer(it.javaClass), it)
}
