/*
 * Writes a Char as JSON string text through the default Json instance, escaping a double quote,
 * for InternalCheckListCharDecoder to read.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be a Char; 'a' encodes as a one-character JSON string.
 */
object InternalCheckListCharEncoder : (Any) -> String {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any) = Json.encodeToString(Char.serializer() as SerializationStrategy<Any>, it)
}
