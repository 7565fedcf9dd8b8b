/*
 * Encodes a value through the kotlinx String serializer; the unchecked cast means a non-String
 * argument fails only while it is being encoded.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be a String; ab encodes as a quoted, escaped JSON string.
 */
object InternalCheckListStringEncoder : (Any) -> String {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any) = Json.encodeToString(String.serializer() as SerializationStrategy<Any>, it)
}
