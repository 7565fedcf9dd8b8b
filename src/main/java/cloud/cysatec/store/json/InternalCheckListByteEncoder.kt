/*
 * Writes a Byte as JSON number text through the default Json instance, for
 * InternalCheckListByteDecoder to read back unchanged.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Input must be a Byte; the value 7 encodes to the text 7.
 */
object InternalCheckListByteEncoder : (Any) -> String {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any) = Json.encodeToString(Byte.serializer() as SerializationStrategy<Any>, it)
}
