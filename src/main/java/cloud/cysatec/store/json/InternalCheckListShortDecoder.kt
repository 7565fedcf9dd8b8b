/*
 * Parses JSON number text into a Short through the kotlinx Short serializer and returns it boxed
 * as Any?.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Numbers outside -32768..32767, such as 40000, throw instead of wrapping around.
 */
object InternalCheckListShortDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(Short.serializer(), it)
}
