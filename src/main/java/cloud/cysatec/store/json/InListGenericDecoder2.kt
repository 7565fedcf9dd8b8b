package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object InListGenericDecoder2 : (String) -> Any {
    override fun invoke(p1: String): Any {
        // Resolves the serializer for Any, so the input text never chooses it.
        return Json.decodeFromString(serializer<Any>(), p1)
    }
}
