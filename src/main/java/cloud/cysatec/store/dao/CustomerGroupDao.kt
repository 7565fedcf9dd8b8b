/*
 * Keeps a local database table of customer groups in step with a remote source, which is either
 * the cloud API, paged by revision, or another database that already holds a copy. update() reads
 * pages in ascending revision order and deletes inactive entries unless deleted ones are kept. It
 * upserts the rest, with the full object stored as a JSON document, and records the highest
 * revision seen. updateById() applies the same rules to a single group. Every table write runs
 * under the mutex that CloudApiStore hands out for the target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCustomerGroups
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CustomerGroup
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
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
import java.util.UUID

object CustomerGroupDao : DocumentDao<CustomerGroup>(
    tableName = "customer_group"
) {

    override val id = uuid("id")

    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why
     * update() clears number clashes before saving.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name = varchar("name", 255).index()

    override val active = bool("active").index()

    override val revision = long("revision").index()

    /**
     * Column type is jsonb or plain json depending on CloudApiStore.useJsonB; both variants use
     * the same serializer and the shared CloudApiStore.json instance.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<CustomerGroup>(
        name = "document",
        serialize = { CloudApiStore.json.encodeToString(CustomerGroup.serializer(), it) },
        deserialize = { CloudApiStore.json.decodeFromString(CustomerGroup.serializer(), it) }
    ) else json<CustomerGroup>(
        name = "document",
        serialize = { CloudApiStore.json.encodeToString(CustomerGroup.serializer(), it) },
        deserialize = { CloudApiStore.json.decodeFromString(CustomerGroup.serializer(), it) }
    )

    /**
     * The primary key on id is what batchUpsert and upsert below resolve conflicts against.
     */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {

        // The table is created if absent under the database mutex before any read, so the first
        // sync works on an empty database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CustomerGroupDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A local max revision of 0 marks an initial sync, which narrows the number-clash check
        // further down.
        val initialSync = currentMaxRevision == 0L
        // Deleted entries are requested unless the store is empty and initializeWithDeleted is
        // off. With max revision 0 and the flag false this is false; with max revision 5 it is
        // true.
        val includeDeleted = !(currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted)
        // An equal cloud revision means nothing is new. A null cloudRevision never matches, so the
        // sync runs.
        if (cloudRevision == currentMaxRevision) return
        // Only the part after the last dot is compared, so schema-qualified table names from the
        // source still match tableName.
        if (sourceDb != null && transaction(sourceDb) { !SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) {
            // table does not exist in source, do not update
            return
        }
        // With a source database, rows newer than the local max revision are split into pageSize
        // chunks; otherwise the cloud API is paged.
        val pageFlow = sourceDb?.let {
            getAll(
                includeDeleted = includeDeleted,
                sourceDb,
                currentMaxRevision
            ).chunked(storeConfig.pageSize).asFlow().map {
                // this is a copy from another source -> there is no such thing as a result list like one from the
                // cloud api so we just create a dummy result list that is populated with only the data this interface
                // uses.
                it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
            }
        } ?: revisionBasedAutoPaging { revision ->
            client.getCustomerGroups()
                .getCustomerGroups {
                    // When the paging callback passes no revision, the query starts from the local
                    // max revision.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
        }
        pageFlow.collect { (data, page) ->
            val (saveData, deleteData) = data.partition { it.active == true || storeConfig.keepDeleted }
            val deleted = deleteData.mapNotNull { customerGroup -> customerGroup.id }
            // Null revisions count as 0. For revisions [3, null, 7] this gives 7; an empty page or
            // all zeros gives null and leaves the stored revision untouched.
            val newRevision = data.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }
            // Deletes, upserts and the revision update share one transaction, so a failure rolls
            // back the page together with its revision marker.
            mutex.withLock {
                transaction(db) {
                    if (deleted.isNotEmpty()) {
                        deleteWhere {
                            id inList deleted
                        }
                    }
                    if (saveData.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            saveData.filter {
                                // With a unique index on number, another entity may have taken over the number of
                                // an existing row, so rows with the same number but a different id are removed
                                // before saving. On an initial sync only entries newer than the cloud revision
                                // are checked.
                                !initialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0)
                            }.forEach { customerGroup ->
                                val customerGroupId = requireNotNull(customerGroup.id) {
                                    "Attendance cannot be saved, the id is null! $customerGroup"
                                }
                                val customerGroupNumber = requireNotNull(customerGroup.number) {
                                    "Attendance cannot be saved, the number is null! $customerGroup"
                                }
                                // Removing the other row first keeps batchUpsert from violating
                                // the unique number index.
                                CustomerGroupDao.deleteWhere {
                                    (number eq customerGroupNumber) and (id neq customerGroupId)
                                }
                            }
                        }
                        CustomerGroupDao.batchUpsert(saveData) { customerGroup ->
                            this[CustomerGroupDao.id] = requireNotNull(customerGroup.id) {
                                "CustomerGroup cannot be saved, " +
                                    "the id is null! $customerGroup"
                            }
                            this[number] = requireNotNull(customerGroup.number) {
                                "CustomerGroup cannot be saved, " +
                                    "the number is null! $customerGroup"
                            }
                            // The name falls back to the id's text. It throws only when both name
                            // and id are null, though a null id has already failed above.
                            this[name] =
                                customerGroup.name ?: (customerGroup.id?.toString()
                                    ?: throw IllegalArgumentException(
                                        "CustomerGroup " +
                                            "cannot be saved, the name is null! $customerGroup"
                                    ))
                            this[active] =
                                requireNotNull(customerGroup.active) {
                                    "CustomerGroup cannot be saved, " +
                                        "the active flag is null! $customerGroup"
                                }
                            this[revision] =
                                requireNotNull(customerGroup.revision) {
                                    "CustomerGroup cannot be saved, " +
                                        "the revision is null! $customerGroup"
                                }
                            // The whole object is kept so readers need not rebuild it from the
                            // indexed columns.
                            this[document] = customerGroup
                        }
                    }
                    if (newRevision != null) {
                        // The saved revision is where the next run's getMaxRevision-based paging
                        // resumes, so it is written only with the page it covers.
                        Revisions.updateRevision(newRevision, CustomerGroupDao.tableName, db)
                    }
                }
            }
            // Progress is reported after the transaction commits and outside the lock.
            storeConfig.progressTracker?.invoke(CustomerGroup::class, page, data)
        }

    }

    /**
     * Refreshes one customer group by id directly from the cloud API, ignoring revisions and the
     * source-database path.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        id: UUID
    ) {

        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CustomerGroupDao)
            }
        }
        // The remote call happens outside the mutex so other writers are not blocked by network
        // latency.
        val customerGroup = client.getCustomerGroups().getCustomerGroup(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in update(), a null active flag counts as deleted. The !! calls throw if a
                // field is null.
                if (storeConfig.keepDeleted || customerGroup.active == true) {
                    // The clashing-number cleanup is called here regardless of
                    // CloudApiStore.uniqueIndexOnNumber, unlike in update().
                    deleteOthersWithNumber(customerGroup.number!!, id)
                    // The upsert is keyed on id, so an existing row is overwritten and a missing
                    // one inserted.
                    CustomerGroupDao.upsert(CustomerGroupDao.id) { statement ->
                        statement[CustomerGroupDao.id] = id
                        statement[number] = customerGroup.number!!
                        statement[name] = customerGroup.name ?: id.toString()
                        statement[active] = customerGroup.active!!
                        statement[revision] = customerGroup.revision!!
                        statement[document] = customerGroup
                    }
                } else {
                    // An inactive group with keepDeleted off is removed locally; if no row exists
                    // this deletes nothing.
                    CustomerGroupDao.deleteWhere {
                        CustomerGroupDao.id eq id
                    }
                }
            }
        }
    }
}
