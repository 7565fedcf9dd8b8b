/*
 * Keeps a local table of StockAdjustment documents in step with the cloud API, either by paging
 * the API by revision or by copying pages from a source database. update creates the table under
 * the per-database mutex and returns early when the stored revision already matches the cloud one.
 * Otherwise, for each page it deletes inactive records, removes rows holding a duplicate number,
 * batch-upserts the rest and stores the page's highest revision. updateById does the same for one
 * record fetched by id. Every write to the target database runs under that mutex inside a
 * transaction.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.stockAdjustments
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.StockAdjustment
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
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

object StockAdjustmentDao : DocumentDao<StockAdjustment>("stock_adjustment") {
    override val id = uuid("id")
    /**
     * When the unique index is on, rows sharing a number under another id must be deleted before
     * upserting, as done further down.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed once, when the object is initialised, from CloudApiStore.useJsonB.
     */
    override val document =
        (if (CloudApiStore.useJsonB) jsonb("document", CloudApiStore.json, StockAdjustment.serializer())
            else json("document", CloudApiStore.json, StockAdjustment.serializer()))

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(StockAdjustmentDao) } }
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted records are requested except on a first sync without initializeWithDeleted; for
        // example, max revision 0 with that flag false gives false, and max revision 120 gives
        // true.
        val includeDeleted = !(currentMaxRevision <= 0L && !storeConfig.initializeWithDeleted)
        // A null cloudRevision never matches here, so the sync proceeds.
        if (cloudRevision == currentMaxRevision) return

        // Table names may come back schema-qualified, so only the part after the last dot is
        // compared.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == StockAdjustmentDao.tableName } }) return // Skip if the table doesn't exist in the source DB

        (if (sourceDb != null) getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
            else revisionBasedAutoPaging { client.stockAdjustments.getStockAdjustments { revision = it ?: currentMaxRevision; sort = "revision"; this.includeDeleted = includeDeleted; size = storeConfig.pageSize } }).collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted } // Filter out all the StockAdjustments which have active = false
            val deletedIds = deleted.mapNotNull { it.id } // Filter out all the StockAdjustments which don't have an 'id'
            // Missing or zero revisions yield null, which leaves the stored revision untouched;
            // revisions 5, null and 9 give 9.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.let { if (it == 0L) null else it } // The revision used for the current page

            // Deletes, upserts and the revision write share one transaction, so the revision only
            // advances together with the page's data.
            mutex.withLock { transaction(db) {
                if (deletedIds.isNotEmpty()) StockAdjustmentDao.deleteWhere { StockAdjustmentDao.id inList deletedIds } // Delete all the StockAdjustments with active = false
                if (list.isNotEmpty()) {
                    if (CloudApiStore.uniqueIndexOnNumber)  // Delete all the StockAdjustments with duplicated 'number'
                        // On an initial sync only items newer than cloudRevision are checked, and
                        // items without a revision always are; with cloudRevision 100, revision 80
                        // is skipped and 150 is checked.
                        list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { item ->
                            val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                            val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                            StockAdjustmentDao.deleteWhere { (StockAdjustmentDao.number eq itemNumber) and (StockAdjustmentDao.id neq itemId) } // Delete all the StockAdjustments with duplicated number and different id
                        }

                    // Any null id, number, active or revision throws, which aborts the
                    // transaction, including the deletes already made for this page.
                    StockAdjustmentDao.batchUpsert(list) {
                        this[StockAdjustmentDao.id] = it.id ?: throw IllegalArgumentException("StockAdjustment cannot be saved, the id is null! $it")
                        this[number] = it.number ?: throw IllegalArgumentException("StockAdjustment cannot be saved, the number is null! $it")
                        // The name column is filled with the id string.
                        this[name] = it.id.toString()
                        this[active] = it.active ?: throw IllegalArgumentException("StockAdjustment cannot be saved, the active flag is null! $it")
                        this[revision] = it.revision ?: throw IllegalArgumentException("StockAdjustment cannot be saved, the revision is null! $it")
                        this[document] = it
                    }
                }
                if (maxRevision != null) Revisions.updateRevision(maxRevision, StockAdjustmentDao.tableName, db)  // Store the revision of the current page
            } }
            // Called after the lock is released and the page's transaction has finished.
            storeConfig.progressTracker?.invoke(StockAdjustment::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(StockAdjustmentDao) } }
        // The fetch runs outside the lock, so the network call does not hold the mutex.
        val fromCloudApi = client.stockAdjustments.getStockAdjustment(id.toString())
        mutex.withLock { transaction(db) {
            // Same rule as in update: records that are not active, a null flag included, are
            // deleted unless keepDeleted is set.
            if (storeConfig.keepDeleted || fromCloudApi.active == true) {
                // Runs before the upsert so that the number is free under a unique index; a null
                // number throws here.
                deleteOthersWithNumber(fromCloudApi.number!!, id)
                StockAdjustmentDao.upsert(StockAdjustmentDao.id) {
                    it[this.id] = id
                    it[number] = fromCloudApi.number!!
                    it[name] = id.toString()
                    it[active] = fromCloudApi.active!!
                    it[revision] = fromCloudApi.revision!!
                    it[document] = fromCloudApi
                }
            } else StockAdjustmentDao.deleteWhere { StockAdjustmentDao.id eq id }
        } }
    }

    /**
     * id is the primary key, so upserts conflict on it.
     */
    override val primaryKey: PrimaryKey get() = PrimaryKey(id)
}
