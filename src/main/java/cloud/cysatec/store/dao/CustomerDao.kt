/*
 * Mirrors customers from the cloud API into a local SQL table, one row per customer holding
 * indexed columns plus the full serialized document. update pulls pages either from a source
 * database or by revision-based paging of the API; for each page it deletes inactive customers,
 * upserts the rest and records the highest revision seen through Revisions. updateById refreshes a
 * single customer by the same rules. Both methods first create the table if it is absent, and
 * every write runs in a transaction under the per-database mutex from CloudApiStore, so syncs
 * against the same database never interleave their writes.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCustomers
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Customer
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object CustomerDao : DocumentDao<Customer>("customer") {

    override val id = uuid("id")
    /**
     * The number index is unique only when CloudApiStore.uniqueIndexOnNumber is set; the update
     * paths then delete rows with a conflicting number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is JSONB or JSON depending on CloudApiStore.useJsonB when the object is
     * initialized; both use the same serializer, so rows map back to Customer either way.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb(
        "document",
        { CloudApiStore.json.encodeToString(Customer.serializer(), it) },
        { CloudApiStore.json.decodeFromString(Customer.serializer(), it) }
    ) else json(
        "document",
        { CloudApiStore.json.encodeToString(Customer.serializer(), it) },
        { CloudApiStore.json.decodeFromString(Customer.serializer(), it) }
    )

    override val primaryKey get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CustomerDao)
            }
        }
        // A stored maximum of 0 marks an initial sync; deleted records are requested only after
        // that, unless initializeWithDeleted is set.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted =
            currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // If the caller's cloud revision equals the stored one, nothing new can arrive, so the
        // sync ends before any paging.
        if (cloudRevision == currentMaxRevision) {
            return
        }
        // skip when the source database does not contain this table
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any {
                    it.substringAfterLast('.') == tableName
                }
            }) {
            return
        }
        // Rows from the source database are cut into pageSize chunks and wrapped in a ResultList
        // filled with -1 values, so both branches yield the same (items, page) pairs.
        val flow = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                getCustomers(client).getCustomers {
                    // The first request starts from the stored maximum, and later requests use the
                    // revision passed in by revisionBasedAutoPaging.
                    this@getCustomers.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this@getCustomers.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (pageResults, page) ->
            val (upserts, deletes) = pageResults.partition {
                it.active == true || storeConfig.keepDeleted
            }
            val deleteIds = deletes.mapNotNull { it.id }
            // This is the page's bookmark, with null revisions counted as 0. For example,
            // revisions [5, null, 9] give 9, while an empty or all-zero page gives null and leaves
            // the stored revision unchanged.
            val revision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        CustomerDao.deleteWhere {
                            id inList deleteIds
                        }
                    }
                    if (upserts.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            upserts
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach { item ->
                                    val id = requireNotNull(item.id) { "Customer cannot be saved, the id is null! $item" }
                                    val number = requireNotNull(item.number) {
                                        "Customer cannot be saved, the number is null! $item"
                                    }
                                    // This removes any other row holding the same number, so the
                                    // unique index does not reject the upsert.
                                    CustomerDao.deleteWhere {
                                        CustomerDao.number eq number and (CustomerDao.id neq id)
                                    }
                                }
                        }
                        // batchUpsert keys on id. A missing id, number, active flag or revision
                        // throws inside the transaction, which rolls back the whole page.
                        CustomerDao.batchUpsert(upserts) { customer ->
                            this[CustomerDao.id] = requireNotNull(customer.id) { "Customer cannot be saved, the id is null! $customer" }
                            this[CustomerDao.number] = requireNotNull(customer.number) {
                                "Customer cannot be saved, the number is null! $customer"
                            }
                            this[CustomerDao.name] = customer.id.toString()
                            this[CustomerDao.active] = requireNotNull(customer.active) {
                                "Customer cannot be saved, the active flag is null! $customer"
                            }
                            this[CustomerDao.revision] = requireNotNull(customer.revision) {
                                "Customer cannot be saved, the revision is null! $customer"
                            }
                            this[CustomerDao.document] = customer
                        }
                    }
                    // The bookmark is written in the same transaction as the rows, so a failed
                    // page leaves it at the previous page's value.
                    if (revision != null) {
                        Revisions.updateRevision(revision, CustomerDao.tableName, db)
                    }
                }
            }
            // The progress callback runs once per page, after the lock is released.
            storeConfig.progressTracker?.invoke(Customer::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CustomerDao)
            }
        }
        // The customer is fetched outside the lock, so the network call does not hold the mutex.
        val customer = getCustomers(client).getCustomer(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && customer.active != true) {
                    CustomerDao.deleteWhere {
                        this.id eq id
                    }
                } else {
                    // The !! assertions throw NullPointerException inside the transaction if
                    // number, active or revision is absent.
                    deleteOthersWithNumber(customer.number!!, id)
                    CustomerDao.upsert(CustomerDao.id) { statement ->
                        statement[this.id] = id
                        statement[number] = customer.number!!
                        statement[name] = id.toString()
                        statement[active] = customer.active!!
                        statement[revision] = customer.revision!!
                        statement[document] = customer
                    }
                }
            }
        }
    }
}
