/*
 * Parses JSON number text into a Long through the kotlinx Long serializer, for example 9000000000.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Whole numbers only; 1.5 or a value beyond Long range throws.
 */
object InternalCheckListLongDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(Long.serializer(), it)
}
