package cloud.cysatec.store.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object BetweenInlinedExtractDefault4 : (String) -> Any? {
	override fun invoke(it: String): Any? {
		// The lookup uses the static type Any?, so the JSON content does not pick the serializer.
		return Json.Default.decodeFromString(serializer<Any?>(), it)
	}
}
