/*
 * Mirrors customer orders into a local table, either from the cloud API or from another database,
 * keeping each order whole as a JSON document next to indexed id, number, name, active and
 * revision columns. update reads pages sorted by revision, starting from the highest revision
 * stored locally. For each page it deletes inactive orders unless keepDeleted is set, upserts the
 * rest and records the page's highest revision, so the next run resumes there. updateById
 * refreshes a single order with the same rules. Both create the table first and do every write
 * under the per-database mutex from CloudApiStore, so writes to one Database never overlap.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCustomerOrders
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CustomerOrder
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

object CustomerOrderDao : DocumentDao<CustomerOrder>(tableName = "customer_order") {

    override val id: Column<UUID> = uuid("id")

    /**
     * The unique index exists only when CloudApiStore.uniqueIndexOnNumber is set; in that mode
     * both sync paths first remove other rows holding the same number.
     */
    override val number: Column<String> = varchar(name = "number", length = 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name: Column<String> = varchar(name = "name", length = 255)
        .index()

    override val active: Column<Boolean> = bool("active")
        .index()

    override val revision: Column<Long> = long("revision")
        .index()

    /**
     * The column type is chosen once, when the object initializes, from CloudApiStore.useJsonB.
     */
    override val document: Column<CustomerOrder> =
        if (CloudApiStore.useJsonB) jsonb(name = "document", jsonConfig = CloudApiStore.json, kSerializer = CustomerOrder.serializer())
        else json(name = "document", jsonConfig = CloudApiStore.json, kSerializer = CustomerOrder.serializer())

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?
    ) {
        // Creating the table under the mutex comes before getMaxRevision reads from it.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db = db) {
                SchemaUtils.create(CustomerOrderDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted orders are left out only on a first sync with initializeWithDeleted off. A later
        // sync, with a stored maximum of 42 for example, always requests them so that deletions
        // reach the local table.
        val includeDeleted = if (currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted) {
            false
        } else {
            true
        }
        // Nothing is newer than what is stored; a null cloudRevision never matches here.
        if (cloudRevision == currentMaxRevision) return
        if (sourceDb != null) {
            // Comparing only the text after the last dot lets a schema-qualified name such as
            // public.customer_order match tableName.
            val hasTable = transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }
            if (!hasTable) return
        }
        ((if (sourceDb != null) {
            // Source rows are split into pageSize chunks and wrapped in ResultLists with -1
            // totals, so both branches emit the same (items, page) pairs.
            getAll(
                includeDeleted = includeDeleted, db = sourceDb, revision = currentMaxRevision
            ).chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging {
                client.getCustomerOrders().getCustomerOrders {
                    // A null revision from the pager, on the first request, falls back to the
                    // stored maximum.
                    this.revision = it ?: currentMaxRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        })).collect { (allOfPage, page) ->
            val (deleted, data) = allOfPage.partition { it.active != true && !storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Null revisions count as 0, and a result of 0 or an empty page gives null, so the
            // stored revision is left unchanged.
            val maxRevision = allOfPage.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { id inList deletedIds }
                    }
                    if (data.isNotEmpty()) {
                        // On a first sync only items newer than cloudRevision get this cleanup,
                        // and an item without a revision always qualifies. With cloudRevision 100,
                        // an item at revision 80 is skipped.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove other rows holding the same number so the unique index is not violated
                            data
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                    val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                    deleteWhere { (number eq itemNumber) and (id neq itemId) }
                                }
                        }
                        // A null id, number, active or revision throws, which rolls back the whole
                        // transaction, so that page's deletes and revision update are not
                        // committed either.
                        CustomerOrderDao.batchUpsert(data) { customerOrder ->
                            this[CustomerOrderDao.id] = customerOrder.id
                                ?: throw IllegalArgumentException("CustomerOrder cannot be saved, the id is null! $customerOrder")
                            this[number] = customerOrder.number
                                ?: throw IllegalArgumentException("CustomerOrder cannot be saved, the number is null! $customerOrder")
                            // The name column receives the id as text.
                            this[name] = customerOrder.id.toString()
                            this[active] = customerOrder.active
                                ?: throw IllegalArgumentException("CustomerOrder cannot be saved, the active flag is null! $customerOrder")
                            this[revision] = customerOrder.revision
                                ?: throw IllegalArgumentException("CustomerOrder cannot be saved, the revision is null! $customerOrder")
                            this[document] = customerOrder
                        }
                    }
                    // Writing the revision in the same transaction keeps it in step with the
                    // committed rows.
                    maxRevision?.let { Revisions.updateRevision(maxRevision, CustomerOrderDao.tableName, db) }
                }
            }
            // Progress is reported after the page's transaction and outside the lock.
            storeConfig.progressTracker?.invoke(CustomerOrder::class, page, allOfPage)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CustomerOrderDao)
            }
        }
        // The network fetch happens outside the mutex, so other writers to this database are not
        // held up.
        val customerOrder = client.getCustomerOrders().getCustomerOrder(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && customerOrder.active != true) {
                    deleteWhere { CustomerOrderDao.id eq id }
                } else {
                    // A null number, active or revision makes the !! throw inside the transaction,
                    // so nothing is written.
                    deleteOthersWithNumber(customerOrder.number!!, id)
                    upsert(CustomerOrderDao.id) {
                        it[CustomerOrderDao.id] = id
                        it[number] = customerOrder.number!!
                        it[name] = id.toString()
                        it[active] = customerOrder.active!!
                        it[revision] = customerOrder.revision!!
                        it[document] = customerOrder
                    }
                }
            }
        }
    }

}
