/*
 * Mirrors store orders from the cloud API, or from another database, into a local table keyed by
 * order id, with the whole order kept in a JSON document column. update pages through orders
 * sorted by revision, starting from getMaxRevision. For each page it deletes inactive orders
 * unless keepDeleted is set, upserts the rest and records the page's highest revision through
 * Revisions. updateById refreshes one order the same way. Both create the table first, and every
 * write runs under the per-database mutex from CloudApiStore.getMutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getStoreOrders
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.StoreOrder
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

object StoreOrderDao : DocumentDao<StoreOrder>("store_order") {
    override val id                                    = uuid("id")
    /**
     * The unique index exists only when CloudApiStore.uniqueIndexOnNumber is set; the number
     * cleanup in update and updateById keeps inserts from colliding with it.
     */
    override val number                                = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name                                  = varchar("name", 255).index()
    override val active                                = bool("active").index()
    override val revision                              = long("revision").index()
    /**
     * The column type is chosen once, when the object is initialised; both variants encode and
     * decode through CloudApiStore.json with the StoreOrder serializer.
     */
    override val document: Column<StoreOrder>          =
        if(CloudApiStore.useJsonB) jsonb(
            "document",
            { CloudApiStore.json.encodeToString(StoreOrder.serializer(), it) },
            { CloudApiStore.json.decodeFromString(StoreOrder.serializer(), it) },
        ) else json(
            "document",
            { CloudApiStore.json.encodeToString(StoreOrder.serializer(), it) },
            { CloudApiStore.json.decodeFromString(StoreOrder.serializer(), it) },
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
        // The same mutex guards schema creation and each page write, while network fetches run
        // outside it.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(StoreOrderDao) } }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks the first sync. With an empty table and
        // initializeWithDeleted false, includeDeleted is false, so deleted orders are not
        // requested.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted

        // An equal revision means nothing is newer than what is stored.
        if(cloudRevision != null && cloudRevision == currentMaxRevision)
            return

        else if(sourceDb != null && transaction(sourceDb) { SchemaUtils.listTables().all { it.substringAfterLast('.') != tableName } })
            // Returns when the source database has no table whose name matches tableName once any
            // schema prefix is removed.
            return

        val flow = if(sourceDb != null) {
            // Each chunk of pageSize rows is paired with a ResultList carrying the chunk and its
            // size, so both branches feed the same collector.
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }

        } else revisionBasedAutoPaging { revision ->
            client
                .getStoreOrders()
                .getStoreOrders {
                    // The first request starts at the stored maximum; later requests use the
                    // revision supplied by revisionBasedAutoPaging.
                    this.revision       = revision ?: currentMaxRevision
                    this.sort           = "revision"
                    this.includeDeleted = includeDeleted
                    this.size           = storeConfig.pageSize
                }
        }

        flow.collect { (pageResults, page) ->
            val (results, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds         = deleted.mapNotNull { it.id }
            // With revisions [5, null, 9] this yields 9. An empty page, or one with only null or
            // zero revisions, gives null, so the stored revision is not moved.
            val maxRevision        = pageResults.maxOfOrNull { it.revision ?: 0 }.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if(deletedIds.isNotEmpty())
                        deleteWhere { id inList deletedIds }

                    if(results.isNotEmpty()) {
                        // Drop other rows holding the same number so the unique index is not violated
                        if(CloudApiStore.uniqueIndexOnNumber)
                            // On the first sync only items newer than cloudRevision are checked; a
                            // null revision counts as newest. With cloudRevision 100, an item at
                            // 80 is skipped and one at 120 is checked.
                            results
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val id     = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                    val number = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")

                                    deleteWhere { (StoreOrderDao.number eq number) and (StoreOrderDao.id neq id) }
                                }

                        // A null required field throws inside the transaction, so none of that
                        // page's changes are committed.
                        batchUpsert(results) {
                            this[StoreOrderDao.id]       = it.id ?: throw IllegalArgumentException("StoreOrder cannot be saved, the id is null! $it")
                            this[number]   = it.number ?: throw IllegalArgumentException("StoreOrder cannot be saved, the number is null! $it")
                            // The name column receives the id text, not a name taken from the
                            // order.
                            this[name]     = it.id.toString()
                            this[active]   = it.active ?: throw IllegalArgumentException("StoreOrder cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision ?: throw IllegalArgumentException("StoreOrder cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }

                    // The revision is written in the same transaction as the page, so they commit
                    // together.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // Runs once per page, after the lock is released.
            storeConfig.progressTracker?.invoke(StoreOrder::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(StoreOrderDao) } }

        // Fetched before taking the lock so the network call does not block other writers.
        val storeOrder = client.getStoreOrders().getStoreOrder(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if(!storeConfig.keepDeleted && storeOrder.active != true)
                    deleteWhere { StoreOrderDao.id eq id }

                else {
                    // Each !! here throws if the fetched order lacks that field, before anything
                    // is upserted.
                    deleteOthersWithNumber(storeOrder.number!!, id)
                    // Conflicts are resolved on the id column, so an existing row is replaced.
                    upsert(StoreOrderDao.id) {
                        it[StoreOrderDao.id]  = id
                        it[number]   = storeOrder.number!!
                        it[name]     = id.toString()
                        it[active]   = storeOrder.active!!
                        it[revision] = storeOrder.revision!!
                        it[document] = storeOrder
                    }
                }
            }
        }
    }
}
