package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Decodes JSON text with the serializer resolved for Any; pairs with
 * InternalCheckListExtractDefault3.
 */
object InternalCheckListExtractDefault4 : (String) -> Any? {
  // Any stands in for the reified type parameter.
  override fun invoke(it: String) = Json.decodeFromString(serializer<Any>(), it)
}
