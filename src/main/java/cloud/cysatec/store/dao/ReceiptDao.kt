/*
 * Mirrors receipts into a local Exposed table, either by paging the cloud API by revision or by
 * copying from another database. Each page's active receipts are upserted and the rest deleted by
 * id, and the highest revision seen is recorded in the same transaction. A mutex per database
 * serializes the schema creation and every write transaction, while network fetches happen outside
 * the lock. `updateById` refreshes a single receipt the same way.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getReceipts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Receipt
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

object ReceiptDao : DocumentDao<Receipt>("receipt") {

    override val id: Column<UUID> = uuid("id")
    /**
     * The same `uniqueIndexOnNumber` flag decides, in `update`, whether conflicting numbers are
     * cleared before upserting.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()

    /**
     * Both variants store the whole receipt through the same serializer; only the column type
     * differs.
     */
    override val document: Column<Receipt> = if (CloudApiStore.useJsonB) jsonb<Receipt>("document", CloudApiStore.json, Receipt.serializer()) else json("document", CloudApiStore.json, Receipt.serializer())

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        // Each database gets its own mutex, so concurrent syncs into one database never interleave
        // their transactions.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ReceiptDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks the first sync, which keeps deleted receipts out unless
        // `initializeWithDeleted` is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // If the cloud is already at the stored revision, there is nothing newer to fetch, so the
        // sync ends early.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return
        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                // Names are compared after the last dot, so a schema-qualified name such as
                // `s.receipt` matches `receipt`.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!tableExists) return
        }
        (if (sourceDb != null)
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
        else
            revisionBasedAutoPaging {
                client.getReceipts().getReceipts {
                    // When the paging lambda receives null, the request starts from the stored
                    // maximum revision.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.omitPageCounts = storeConfig.omitPageCounts
                    size = storeConfig.pageSize
                }
            }).collect { (pageResults, page) ->
            val (new, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // For page revisions 5, null and 9 this gives 9; if the highest is 0 or every revision
            // is null, the result is null and the stored revision stays unchanged.
            val maxRevision = pageResults.maxByOrNull { it.revision ?: 0 }?.revision?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    // Deletes run before upserts inside one transaction, so a failure rolls back
                    // the whole page.
                    if (deletedIds.isNotEmpty()) {
                        ReceiptDao.deleteWhere { ReceiptDao.id inList deletedIds }
                    }
                    if (new.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Free the number from rows stored under another id so the unique index accepts the upsert
                            new.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { item ->
                                val itemId = requireNotNull(item.id) { "Receipt cannot be saved, the id is null! $item" }
                                // Example: on a first sync with `cloudRevision` 100, an item at
                                // revision 80 is skipped by the filter above, while one at 120 or
                                // with a null revision has its number cleared.
                                val itemNumber = requireNotNull(item.number) { "Receipt cannot be saved, the number is null! $item" }
                                ReceiptDao.deleteWhere { (number eq itemNumber) and (ReceiptDao.id neq itemId) }
                            }
                        }
                        ReceiptDao.batchUpsert(new) {
                            this[ReceiptDao.id] = requireNotNull(it.id) { "Receipt cannot be saved, the id is null! $it" }
                            this[number] = requireNotNull(it.number) { "Receipt cannot be saved, the number is null! $it" }
                            this[name] = it.id.toString()
                            this[active] = requireNotNull(it.active) { "Receipt cannot be saved, the active flag is null! $it" }
                            this[revision] = requireNotNull(it.revision) { "Receipt cannot be saved, the revision is null! $it" }
                            this[document] = it
                        }
                    }
                    // The revision is written in the same transaction as the rows, so it never
                    // gets ahead of committed data.
                    if (maxRevision != null) {
                        Revisions.updateRevision(maxRevision, ReceiptDao.tableName, db)
                    }
                }
            }

            // The callback runs after the page is committed, with the raw page including dropped
            // receipts.
            storeConfig.progressTracker?.invoke(Receipt::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ReceiptDao)
            }
        }
        // The fetch happens outside the lock, so the network call does not block other writers.
        val receipt = client.getReceipts().getReceipt(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (storeConfig.keepDeleted || receipt.active == true) {
                    deleteOthersWithNumber(receipt.number!!, id)
                    ReceiptDao.upsert(ReceiptDao.id) {
                        it[ReceiptDao.id] = id
                        it[number] = receipt.number!!
                        it[name] = id.toString()
                        it[active] = receipt.active!!
                        it[revision] = receipt.revision!!
                        it[document] = receipt
                    }
                } else {
                    // Without `keepDeleted`, an inactive receipt or one with a null flag is
                    // removed locally.
                    ReceiptDao.deleteWhere { ReceiptDao.id eq id }
                }
            }
        }
    }
}
