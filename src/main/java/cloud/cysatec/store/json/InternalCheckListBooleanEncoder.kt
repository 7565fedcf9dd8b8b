/*
 * Writes a Boolean as JSON text through the default Json instance, for
 * InternalCheckListBooleanDecoder to read back unchanged.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be a Boolean or encoding throws ClassCastException; true encodes as true.
 */
object InternalCheckListBooleanEncoder : (Any) -> String {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any) = Json.encodeToString(Boolean.serializer() as SerializationStrategy<Any>, it)
}
