/*
 * Keeps a local table of order portal suppliers in step with the cloud API or with another
 * database that already holds the table. The full update first creates the table under the
 * per-database mutex and reads the stored maximum revision. It then pulls pages either from the
 * source database or from the API by revision. For each page it deletes inactive records, upserts
 * the rest and records the page's highest revision, all in one transaction under the mutex.
 * updateById does the same for a single record fetched by id, while the indexed columns mirror
 * document fields and the whole object is kept as JSON.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getOrderPortalSuppliers
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.OrderPortalSupplier
import cloud.cysatec.model.ResultList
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object OrderPortalSupplierDao : DocumentDao<OrderPortalSupplier>("order_portal_supplier") {
    override val id: Column<UUID> = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why both
     * sync paths clear rows holding the same number under another id before upserting.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The JSON or JSONB column type is fixed once, when the object is initialised, from
     * CloudApiStore.useJsonB.
     */
    override val document: Column<OrderPortalSupplier> =
        if (CloudApiStore.useJsonB) jsonb<OrderPortalSupplier>("document", CloudApiStore.json)
        else json<OrderPortalSupplier>("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // The mutex is shared per database and guards only the database work; fetching and paging
        // run outside it.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(OrderPortalSupplierDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // includeDeleted is false only on a first sync with initializeWithDeleted off; for
        // example, a stored maximum of 42 gives true, so deletions after revision 42 are received
        // and applied.
        val includeDeleted = !(currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted)
        // If the cloud revision equals the stored maximum, nothing has changed and no request is
        // made.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return
        // Table names are compared without any schema prefix; a source database lacking this table
        // ends the update without writing anything.
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().map { it.substringAfterLast('.') }.any { it == tableName }
            }) return
        (sourceDb?.let {
            // Each chunk is paired with a ResultList built from the chunk itself, so the collector
            // handles source-database pages and API pages the same way.
            getAll(includeDeleted, it, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
            }
        } ?: revisionBasedAutoPaging { revision ->
            client.getOrderPortalSuppliers().getOrderPortalSuppliers {
                // The first request starts from the stored maximum revision; later requests use
                // the revision the pager passes in. Sorting by revision lets each page advance the
                // maximum.
                this.revision = revision ?: currentMaxRevision
                sort = "revision"
                this.includeDeleted = includeDeleted
                size = storeConfig.pageSize
            }
        }).collect { (orderPortalSuppliers, page) ->
            val (saveOrderPortalSuppliers, deleteOrderPortalSuppliers) = orderPortalSuppliers.partition { it.active == true || storeConfig.keepDeleted }
            val deleteOrderPortalSuppliersIds = deleteOrderPortalSuppliers.mapNotNull { it.id }
            // A null revision counts as 0; for example, revisions 5, null and 9 give 9, while an
            // empty or all-zero page gives null and leaves the revision table untouched.
            val nextMaxRevision = orderPortalSuppliers.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deleteOrderPortalSuppliersIds.isNotEmpty()) OrderPortalSupplierDao.deleteWhere {
                        id inList deleteOrderPortalSuppliersIds
                    }
                    if (saveOrderPortalSuppliers.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On an initial sync, only records newer than cloudRevision get the
                            // number cleanup, and a null revision counts as newer. For example,
                            // with cloudRevision 100, a record at revision 80 skips it.
                            saveOrderPortalSuppliers.filter { isNotInitialSync || (it.revision
                                ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { entity ->
                                val entityId = requireNotNull(entity.id) { "Attendance cannot be saved, the id is null! $entity" }
                                val entityNumber = requireNotNull(entity.number) { "Attendance cannot be saved, the number is null! $entity" }
                                // Remove rows holding the same number under another id so the unique index is kept
                                OrderPortalSupplierDao.deleteWhere { (number eq entityNumber) and (id neq entityId) }
                            }
                        }
                        // Rows are upserted on the id primary key; any requireNotNull failure
                        // throws inside the transaction, so that page's deletes and upserts roll
                        // back together.
                        OrderPortalSupplierDao.batchUpsert(saveOrderPortalSuppliers) { orderPortalSupplier ->
                            this[OrderPortalSupplierDao.id] = requireNotNull(orderPortalSupplier.id) { "OrderPortalSupplier cannot be saved, the id is null! $orderPortalSupplier" }
                            this[number] =
                                requireNotNull(orderPortalSupplier.number) { "OrderPortalSupplier cannot be saved, the number is null! $orderPortalSupplier" }
                            // A missing name falls back to the id as text.
                            this[name] = orderPortalSupplier.name
                                ?: requireNotNull(orderPortalSupplier.id?.toString()) { "OrderPortalSupplier cannot be saved, the name is null! $orderPortalSupplier" }
                            this[active] =
                                requireNotNull(orderPortalSupplier.active) { "OrderPortalSupplier cannot be saved, the active flag is null! $orderPortalSupplier" }
                            this[revision] =
                                requireNotNull(orderPortalSupplier.revision) { "OrderPortalSupplier cannot be saved, the revision is null! $orderPortalSupplier" }
                            this[document] = orderPortalSupplier
                        }
                    }
                    // Recording the revision in the same transaction means a failed page never
                    // advances the stored maximum.
                    if (nextMaxRevision != null) {
                        Revisions.updateRevision(nextMaxRevision, tableName, db)
                    }
                }
            }
            // The tracker runs after the page is committed and the lock is released.
            storeConfig.progressTracker?.invoke(OrderPortalSupplier::class, page, orderPortalSuppliers)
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
                SchemaUtils.create(OrderPortalSupplierDao)
            }
        }
        // The record is fetched before taking the lock, so the network call does not block other
        // writers.
        val orderPortalSupplier = client.getOrderPortalSuppliers().getOrderPortalSupplier(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && orderPortalSupplier.active != true) {
                    OrderPortalSupplierDao.deleteWhere { OrderPortalSupplierDao.id eq id }
                } else {
                    deleteOthersWithNumber(orderPortalSupplier.number!!, id)
                    // The upsert is keyed on the id column, replacing every stored field and the
                    // document of an existing row.
                    OrderPortalSupplierDao.upsert(OrderPortalSupplierDao.id) {
                        it[OrderPortalSupplierDao.id] = id
                        it[number] = orderPortalSupplier.number!!
                        it[name] = orderPortalSupplier.name ?: id.toString()
                        it[active] = orderPortalSupplier.active!!
                        it[revision] = orderPortalSupplier.revision!!
                        it[document] = orderPortalSupplier
                    }
                }
            }
        }
    }
}
