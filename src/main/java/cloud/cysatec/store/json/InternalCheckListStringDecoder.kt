/*
 * Parses a quoted JSON string into its Kotlin String and undoes any escapes, so the text "ab" with
 * its quotes gives ab.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Decodes the same way as InternalCheckListEnumDecoder and needs a quoted JSON string.
 */
object InternalCheckListStringDecoder : (String) -> Any? {
  override fun invoke(it: String) = Json.decodeFromString(String.serializer(), it)
}
