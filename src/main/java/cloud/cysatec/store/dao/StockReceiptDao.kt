/*
 * Mirrors stock receipts from the cloud API into a local Exposed table keyed by UUID. Each receipt
 * is stored as a serialized document next to indexed number, name, active and revision columns.
 * update pulls receipts newer than the highest stored revision, page by page from the client or in
 * chunks from another database, removes inactive ones unless deleted ones are kept, upserts the
 * rest and records the page's highest revision. updateById refreshes a single receipt by the same
 * rules. Both create the table first if needed, and every write runs under the mutex that
 * CloudApiStore hands out for that database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getStockReceipts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.StockReceipt
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

internal object StockReceiptDao : DocumentDao<StockReceipt>("stock_receipt") {
    override val id = uuid("id")
    /**
     * CloudApiStore.uniqueIndexOnNumber decides whether this index is unique, and it also decides
     * whether update clears other rows with the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The column type is fixed when the object is initialised: jsonb when CloudApiStore.useJsonB
     * is set, otherwise json, and both use the store's shared Json instance.
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb(
            "document",
            { CloudApiStore.json.encodeToString(StockReceipt.serializer(), it) },
            { CloudApiStore.json.decodeFromString(StockReceipt.serializer(), it) },
        ) else json(
            "document",
            { CloudApiStore.json.encodeToString(StockReceipt.serializer(), it) },
            { CloudApiStore.json.decodeFromString(StockReceipt.serializer(), it) },
        )

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // Table creation is taken under the same lock as the data writes, so it cannot interleave
        // with another sync's writes on this database.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(StockReceiptDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A maximum revision of zero counts as the initial sync. Deleted receipts are requested on
        // every later sync, but on the first one only when initializeWithDeleted is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
        // When the caller already knows the cloud revision and it equals the stored one, there is
        // nothing to fetch.
        if (cloudRevision == currentMaxRevision)
            return
        // A source database without a table of this name, compared after the schema prefix, ends
        // the update without changes.
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }) {
            return
        }

        (if (sourceDb != null) {
            // Source rows are cut into pageSize chunks and wrapped in a ResultList with -1 in the
            // fields not known here, so the collector and the progress tracker get the same shape
            // as client pages.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                Pair(it, ResultList(-1, emptyMap(), null, -1, it, it.size, -1))
            }
        } else {
            revisionBasedAutoPaging {
                client.getStockReceipts().getStockReceipts {
                    // The paging helper passes null for the first request, so it starts from
                    // currentMaxRevision; later requests use the revision the helper supplies.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }).collect { (results, page) ->
            val (list, deleted) = results.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Revisions that are missing or zero give null and leave the stored revision
            // untouched; for example, revisions 5, 9 and null give 9.
            val maxRevisionOnPage = results.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { id inList deletedIds }
                    }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove other rows still holding the number so the unique index is not violated
                            list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
                                val itemId = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                deleteWhere { (StockReceiptDao.number eq number) and (id neq itemId) }
                            }
                        }
                        // A null id, number, active flag or revision throws and rolls back the
                        // transaction for the whole page, including its deletes.
                        batchUpsert(list) {
                            this[StockReceiptDao.id] = it.id ?: throw IllegalArgumentException("StockReceipt cannot be saved, the id is null! $it")
                            this[number] = it.number ?: throw IllegalArgumentException("StockReceipt cannot be saved, the number is null! $it")
                            this[name] = it.id.toString()
                            this[active] = it.active ?: throw IllegalArgumentException("StockReceipt cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision ?: throw IllegalArgumentException("StockReceipt cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }
                    // The revision is written in the same transaction as the rows, so a failed
                    // page leaves the stored revision where it was.
                    if (maxRevisionOnPage != null) {
                        Revisions.updateRevision(maxRevisionOnPage, tableName, db)
                    }
                }
            }
            // Progress is reported once per page after the transaction, with all fetched results,
            // including those that were deleted.
            storeConfig.progressTracker?.invoke(StockReceipt::class, page, results)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(StockReceiptDao)
            }
        }

        // The receipt is fetched outside the lock, so network time does not hold up other writers
        // on this database.
        val doc: StockReceipt = client.getStockReceipts().getStockReceipt(id.toString())

        mutex.withLock {
            transaction(db) {
                // Same rule as update: when deleted receipts are not kept, any receipt whose
                // active flag is not true is removed.
                if (!storeConfig.keepDeleted && doc.active != true) {
                    deleteWhere { StockReceiptDao.id eq id }
                } else {
                    // This runs whatever uniqueIndexOnNumber says. A null number, active flag or
                    // revision throws NullPointerException through !!.
                    deleteOthersWithNumber(doc.number!!, id)
                    upsert(this@StockReceiptDao.id) {
                        it[this.id] = id
                        it[this.number] = doc.number!!
                        it[this.name] = id.toString()
                        it[this.active] = doc.active!!
                        it[this.revision] = doc.revision!!
                        it[this.document] = doc
                    }
                }
            }
        }
    }
}
