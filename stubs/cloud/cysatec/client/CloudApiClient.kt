// Stand-in for the cloud client library's client, which can't be had. It answers from the JSON
// files of a folder: one file per model type named after the model class (Product.json), each
// holding a JSON array of that type's documents, read afresh on every call.
package cloud.cysatec.client

import cloud.cysatec.model.AccountMaxRevisions
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.WithRevision
import java.io.File
import java.util.UUID
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The stub stores accountId but never reads it, so one folder answers for every account, whereas
 * the cloud API puts the account into each request.
 */
class CloudApiClient(val accountId: UUID, val dataDir: File) {
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * The documents of a type's file, none when there is no file.
     */
    internal fun documents(type: String): List<JsonObject> =
        File(dataDir, "$type.json").takeIf { it.exists() }
            ?.let { file -> json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject } }
            ?: emptyList()
}

/**
 * The parameters of a list call.
 */
class ListQuery {
    var revision: Long? = null
    var sort: String? = null
    var includeDeleted: Boolean = false
    var size: Int? = null
    var omitPageCounts: Boolean = false
    var exportImageData: Boolean = false
}

/**
 * The list and single calls of one model type. A document without revision counts as the newest.
 *
 * @param exportedKey a member left out of listed documents unless the query exports it
 */
open class Documents<T : WithRevision>(
    private val client: CloudApiClient,
    private val serializer: KSerializer<T>,
    private val exportedKey: String? = null,
) {
    private val type = serializer.descriptor.serialName.substringAfterLast('.')

    fun list(query: ListQuery.() -> Unit): ResultList<T> {
        val q = ListQuery().apply(query)
        val matching = client.documents(type)
            .filter { doc -> q.revision?.let { doc.newness() > it } ?: true }
            .filter { doc -> q.includeDeleted || doc["active"]?.jsonPrimitive?.booleanOrNull != false }
            .sortedBy { it.newness() }
        val size = q.size ?: DEFAULT_SIZE
        val data = matching.take(size).map { doc ->
            val exported = if (exportedKey == null || q.exportImageData) doc else JsonObject(doc - exportedKey)
            client.json.decodeFromJsonElement(serializer, exported)
        }
        val total = if (q.omitPageCounts) -1 else matching.size
        // The stub always reports page 0 and an empty filter, and only echoes sort back: documents
        // here are ordered by revision whatever sort asks, unlike the cloud API, which applies the
        // requested sort.
        return ResultList(0, emptyMap(), q.sort, size, data, data.size, total)
    }

    fun single(id: String): T = client.documents(type)
        .find { it["id"]?.jsonPrimitive?.contentOrNull == id }
        ?.let { client.json.decodeFromJsonElement(serializer, it) }
        ?: throw NoSuchElementException("No $type with id $id")

    private fun JsonObject.newness() = revision() ?: Long.MAX_VALUE

    private companion object {
        const val DEFAULT_SIZE = 10
    }
}

/**
 * Pages through a list call by revision: [getPageContent] gets null first, then the highest
 * revision of the page before, until a page comes back empty.
 */
fun <T : WithRevision> revisionBasedAutoPaging(getPageContent: (Long?) -> ResultList<T>): Flow<Pair<List<T>, ResultList<T>>> = flow {
    var revision: Long? = null
    while (true) {
        val page = getPageContent(revision)
        if (page.data.isEmpty()) break
        emit(page.data to page)
        revision = page.data.maxOf { it.revision ?: Long.MAX_VALUE }
    }
}

class KoronaAccountApi(private val client: CloudApiClient) {
    /**
     * The highest revision in each type's file, null for a type without documents.
     */
    fun getAccountMaxRevisions(): AccountMaxRevisions {
        val constructor = AccountMaxRevisions::class.primaryConstructor!!
        return constructor.callBy(constructor.parameters.associateWith { parameter ->
            client.documents(parameter.name!!.replaceFirstChar { it.uppercaseChar() })
                .mapNotNull { it.revision() }
                .maxOrNull()
        })
    }
}

fun getKoronaAccount(client: CloudApiClient) = KoronaAccountApi(client)

/**
 * A document's revision, null when it has none.
 */
private fun JsonObject.revision() = this["revision"]?.jsonPrimitive?.longOrNull
