/*
 * Turns JSON string text into a plain String through the default Json instance, not into an enum
 * constant.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Expects a quoted JSON string: input "ab" decodes to ab, bare ab throws.
 */
object InternalCheckListEnumDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(String.serializer(), it)
}
