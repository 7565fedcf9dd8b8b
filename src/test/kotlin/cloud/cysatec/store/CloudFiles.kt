/*
 * Test fixtures that stage cloud documents as one JSON array file per type in a directory, which
 * the CloudApiClient built from the same account id and directory reads, and that open SQLite
 * stores whose database files sit beside them. Tests call write, then store, then update the
 * store. doc and id build documents whose ids are the same on every run, so assertions can look
 * them up.
 */
package cloud.cysatec.store

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.dao.DAO
import java.io.File
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * The tables of a store's database, without schema.
 */
fun CloudApiStore.tables() = transaction(db) { SchemaUtils.listTables().map { it.substringAfterLast('.') }.toSet() }

/**
 * The cloud's data for a test: documents written as the JSON files that the stand-in client reads.
 */
class CloudFiles(val dir: File, val accountId: UUID = UUID.randomUUID()) {
    /**
     * This is a getter, so every access builds a new client over the same account and directory.
     */
    val client get() = CloudApiClient(accountId, dir)

    /**
     * Overwrites the type's file, so each call replaces the whole document set of that type.
     */
    fun write(type: KClass<*>, vararg docs: JsonObject) =
        File(dir, "${type.simpleName}.json").writeText(JsonArray(docs.toList()).toString())

    fun store(name: String = "store.db", config: CloudApiStore.StoreConfig.() -> Unit = {}) =
        CloudApiStore(client, dbFile = File(dir, name), storeConfig = config)

    companion object {
        val allTypes: Array<KClass<out WithRevision>> = DAO.entries.map { it.clazz }.toTypedArray()

        /**
         * Checks a value of every type at once, so that one failure names every type that differs.
         */
        inline fun <V> assertEachType(expected: (DAO) -> V, actual: (DAO) -> V) =
            assertEquals(DAO.entries.associate { it.name to expected(it) }, DAO.entries.associate { it.name to actual(it) })

        // Name-based UUID of text such as Product-1, so a given type and number always give the
        // same id.
        fun id(type: KClass<*>, n: Int): UUID = UUID.nameUUIDFromBytes("${type.simpleName}-$n".toByteArray())

        /**
         * Document [n] of a type, with the members that the type's DAO requires.
         */
        fun doc(type: KClass<*>, n: Int, revision: Long? = n.toLong(), active: Boolean? = true, name: String? = "name $n", number: String? = "N-$n", withId: Boolean = true) =
            buildJsonObject {
                if (withId) put("id", id(type, n).toString())
                number?.let { put("number", it) }
                name?.let { put("name", it) }
                active?.let { put("active", it) }
                revision?.let { put("revision", it) }
                // A Price gets a product reference whose id comes from text such as Price-1002 for
                // n = 2, which is distinct from the id of Price-2.
                if (type.simpleName == "Price") putJsonObject("product") {
                    put("id", id(type, 1000 + n).toString())
                    put("number", "P-$n")
                }
                if (type.simpleName == "DataExchangeConfiguration") put("type", "CSV")
            }
    }
}
