/*
 * Writes any value whose class has a serializer as JSON text through the default Json instance;
 * other classes throw.
 */
package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object InListGenericEncoder : (Any) -> String { // stands in for the reified element type of inList
    override fun invoke(p1: Any): String {
        // The serializer comes from p1's runtime class.
        return Json.encodeToString(serializer(p1.javaClass), p1)
    }
}
