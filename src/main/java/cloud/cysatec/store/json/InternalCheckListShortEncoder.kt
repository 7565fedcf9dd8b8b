/*
 * Encodes a value through the kotlinx Short serializer; the cast is unchecked, so a wrong argument
 * type fails only during encoding.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be a Short; it encodes as a bare JSON number.
 */
object InternalCheckListShortEncoder : (Any) -> String {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any) = Json.encodeToString(Short.serializer() as SerializationStrategy<Any>, it)
}
