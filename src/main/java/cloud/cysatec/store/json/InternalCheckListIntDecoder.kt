/*
 * Parses JSON text with the kotlinx Int serializer and returns the value boxed as Any; fractions
 * such as 1.5 throw.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Values above 2147483647 or below -2147483648 fail to decode.
 */
object InternalCheckListIntDecoder : (String) -> Any {
    override fun invoke(p1: String): Any {
        return Json.decodeFromString(Int.serializer(), p1)
    }
}
