/*
 * Keeps a local table of Supplier records in step with the cloud API, storing indexed columns plus
 * the full document. update pages through suppliers newer than the stored maximum revision, either
 * from the API or from a table in another database. For each page it deletes inactive rows,
 * upserts the rest and records the page's highest revision. updateById does the same for a single
 * supplier fetched by id. All writes to the target database run under the mutex that CloudApiStore
 * returns for that database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.suppliers
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.Supplier
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.Flow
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
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

internal object SupplierDao : DocumentDao<Supplier>("supplier") {

    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why update
     * deletes other rows holding the same number before upserting.
     */
    override val number = varchar("number", 255).let { if (CloudApiStore.uniqueIndexOnNumber) it.index(isUnique = true) else it.index() }
    override val name = varchar("name", 255).index()

    override val active = bool("active").index()

    override val revision = long("revision").index()
    /**
     * The choice between jsonb and json is made once, when this object is initialised.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<Supplier>("document", CloudApiStore.json)
    } else {
        json<Supplier>("document", CloudApiStore.json)
    }

    /**
     * Being the primary key, id is the conflict target for batchUpsert in update.
     */
    override val primaryKey get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // Table creation goes through the shared mutex so it cannot overlap another write to the
        // same database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(SupplierDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // When the stored revision is 0 or less, initializeWithDeleted decides whether deleted
        // records are fetched. Later syncs always fetch them so their rows can be removed, or kept
        // when keepDeleted is set.
        val includeDeleted = if (currentMaxRevision <= 0L) {
            storeConfig.initializeWithDeleted
        } else {
            true
        }
        // If the cloud revision equals the stored maximum, nothing has changed and no page is
        // read.
        if (cloudRevision == currentMaxRevision) {
            return
        }
        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                // Listed names may carry a schema prefix, so only the part after the last dot is
                // compared with the table name.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == SupplierDao.tableName }
            }
            if (!tableExists) {
                return
            }
        }
        val flow: Flow<Pair<List<Supplier>, ResultList<Supplier>>> = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    // Each chunk from the source database becomes its own page. count is the chunk
                    // size, and -1 fills the fields a local copy has no value for.
                    it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                }
        } else {
            revisionBasedAutoPaging { revision ->
                client.suppliers.getSuppliers {
                    // The first request has no revision from paging, so it starts from the stored
                    // maximum.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (pageResults, page) ->
            val (active, inactive) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val ids = inactive.mapNotNull { it.id }
            // Null revisions count as 0. For revisions [5, null, 9] the result is 9. An empty page
            // or all-zero revisions give null, and the stored revision stays as it is.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (ids.isNotEmpty()) {
                        SupplierDao.deleteWhere {
                            SupplierDao.id inList ids
                        }
                    }
                    if (active.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop other rows holding the same number so the unique index accepts the upsert
                            active
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    val itemId =
                                        requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                    val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                    SupplierDao.deleteWhere {
                                        (SupplierDao.number eq itemNumber) and (SupplierDao.id neq itemId)
                                    }
                                }
                        }
                        SupplierDao.batchUpsert(active) {
                            this[SupplierDao.id] =
                                requireNotNull(it.id) { "Supplier cannot be saved, the id is null! $it" }
                            this[SupplierDao.number] = requireNotNull(it.number) {
                                "Supplier cannot be saved, the number is null! $it"
                            }
                            // A missing name falls back to the id's string form.
                            this[SupplierDao.name] = requireNotNull(it.name ?: it.id?.toString()) {
                                "Supplier cannot be saved, the name is null! $it"
                            }
                            this[SupplierDao.active] = requireNotNull(it.active) {
                                "Supplier cannot be saved, the active flag is null! $it"
                            }
                            this[SupplierDao.revision] = requireNotNull(it.revision) {
                                "Supplier cannot be saved, the revision is null! $it"
                            }
                            this[SupplierDao.document] = it
                        }
                    }
                    if (maxRevision != null) {
                        // The revision is written in the same transaction as the rows, so the next
                        // update resumes from this page.
                        Revisions.updateRevision(maxRevision, SupplierDao.tableName, db)
                    }
                }
            }
            // The progress callback runs after the lock is released.
            storeConfig.progressTracker?.invoke(Supplier::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(SupplierDao)
            }
        }

        val item = client.suppliers.getSupplier(id.toString())
        mutex.withLock {
            transaction(db) {
                // An active record is upserted; any other is deleted unless keepDeleted is set.
                if (storeConfig.keepDeleted || item.active == true) {
                    // The !! operators throw inside the transaction if number, active or revision
                    // is null, so nothing is written for that supplier.
                    deleteOthersWithNumber(item.number!!, id)
                    upsert(SupplierDao.id) {
                        it[SupplierDao.id] = id
                        it[SupplierDao.number] = item.number!!
                        it[SupplierDao.name] = item.name ?: id.toString()
                        it[SupplierDao.active] = item.active!!
                        it[SupplierDao.revision] = item.revision!!
                        it[SupplierDao.document] = item
                    }
                } else {
                    deleteWhere {
                        SupplierDao.id eq id
                    }
                }
            }
        }
    }
}
