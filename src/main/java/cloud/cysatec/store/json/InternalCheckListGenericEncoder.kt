package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Encodes to JSON text with the serializer of the value's runtime class; pairs with
 * InternalCheckListGenericDecoder.
 */
object InternalCheckListGenericEncoder : (Any) -> String {
  // The runtime class stands in for the reified type parameter.
  override fun invoke(it: Any) = Json.encodeToString(serializer(it.javaClass), it)
}
