package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.cashierRoles
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CashierRole
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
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

object CashierRoleDao : DocumentDao<CashierRole>("cashier_role") {
    override val id = uuid("id")
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()

    override val document = if (CloudApiStore.useJsonB) {
        jsonb<CashierRole>("document", { CloudApiStore.json.encodeToString(it)  }, { CloudApiStore.json.decodeFromString(it) })
    } else {
        json<CashierRole>("document", { CloudApiStore.json.encodeToString(it) }, { CloudApiStore.json.decodeFromString(it) })
    }

    override val primaryKey: PrimaryKey = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        //  We get the maximum revision of the data we have and begin the update from this revision
        val mutex = CloudApiStore.getMutex(db)
        // Ensure table exists
        mutex.withLock {
            // The mutex serializes schema changes and writes per database.
            transaction(db) {
                SchemaUtils.create(this@CashierRoleDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)

        //  If this is not the first sync
        val isNotInitialSync = currentMaxRevision != 0L

        //  Deleted records are requested on every sync after the first one,
        //  and on the first sync only when configured.
        val includeDeleted = when {
            currentMaxRevision > 0L -> true
            storeConfig.initializeWithDeleted -> true
            else -> false
        }

        //  We check if we already have the newest revision (for example from the offline database)
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return

        //  Nothing to copy if the source database has no table for this DAO
        if (sourceDb != null && !transaction(sourceDb) {
                // Listed table names may carry a schema prefix, so only the part after the last
                // dot is compared.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == this@CashierRoleDao.tableName }
            }
        ) return

        //  The flow of data
        val flow = if (sourceDb != null) {
            // Rows from the source database are cut into pages of the configured size; -1 marks
            // paging fields that have no meaning here.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
            }
        } else {
            revisionBasedAutoPaging {
                client.cashierRoles.getCashierRoles {
                    // Only when the paging helper supplies no revision does the request start from
                    // the local maximum.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        //  Collecting the data
        flow.collect { (pageResults, page) ->
            val (upserts, deletes) = pageResults.partition { it.active ?: false || storeConfig.keepDeleted }
            val deletedIds = deletes.mapNotNull { it.id }
            // Null when the page is empty or every revision is null or zero, so a zero is never
            // stored as the sync position; a stored zero would make the next run count as an
            // initial sync.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                // Deletes, upserts and the revision update share one transaction, so a failed page
                // leaves the stored revision unchanged and the page is fetched again.
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { this@CashierRoleDao.id inList deletedIds }
                    }
                    if (upserts.isNotEmpty()) {
                        // For unique constraint we need to delete the CashierRole with the same number first to avoid unique constraint conflicts
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On an initial sync with a known cloud revision, only records newer
                            // than it get the number-conflict cleanup; a record with no revision
                            // always gets it.
                            upserts.filter {
                                isNotInitialSync ||
                                        (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                            }.forEach {
                                val localId = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                // With a unique number index, any other id holding this number
                                // must go first, or the batch upsert would violate the index when
                                // a number moves between ids.
                                deleteWhere {
                                    // Do not delete records with the same id, because they will be later updated by batchUpsert
                                    (this@CashierRoleDao.number eq number) and (this@CashierRoleDao.id neq localId)
                                }
                            }
                        }
                        // We want to upsert all data. If a record is already in our database but the record has now the active
                        // set to false this means it has been deleted, so we upsert and don't care to hold it in our database
                        batchUpsert(upserts) {
                            set(this@CashierRoleDao.id, it.id ?: throw IllegalArgumentException("CashierRole cannot be saved, the id is null! $it"))
                            set(this@CashierRoleDao.number, it.number ?: throw IllegalArgumentException("CashierRole cannot be saved, the number is null! $it"))
                            set(this@CashierRoleDao.name, it.name ?: it.id?.toString() ?: throw IllegalArgumentException("CashierRole cannot be saved, the name is null! $it"))
                            set(this@CashierRoleDao.active, it.active ?: throw IllegalArgumentException("CashierRole cannot be saved, the active flag is null! $it"))
                            set(this@CashierRoleDao.revision, it.revision ?: throw IllegalArgumentException("CashierRole cannot be saved, the revision is null! $it"))
                            set(this@CashierRoleDao.document, it)
                        }
                    }
                    //  If all data has been added successfully we update our revision to the current one
                    maxRevision?.let { Revisions.updateRevision(it, this@CashierRoleDao.tableName, db) }
                }
            }
            // Reported after the transaction commits and outside the lock, so a slow tracker does
            // not hold up other writers.
            storeConfig.progressTracker?.invoke(CashierRole::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // Ensure table exists
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@CashierRoleDao)
            }
        }
        // Fetched outside the lock so the network call does not block other writers.
        val cashierRole = client.cashierRoles.getCashierRole(id.toString())
        mutex.withLock {
            transaction(db) {
                // Kept while active, or always when deleted records are kept; otherwise it is
                // removed locally.
                if (storeConfig.keepDeleted || cashierRole.active == true) {
                    deleteOthersWithNumber(cashierRole.number!!, id)
                    // We want to upsert all data. If a record is already in our database but the record has now the active
                    // set to false this means it has been deleted, so we upsert and don't care to hold it in our database
                    this@CashierRoleDao.upsert(this@CashierRoleDao.id) {
                        it[this@CashierRoleDao.id] = id
                        // As in the bulk update, a missing name falls back to the id; other missing
                        // fields throw.
                        it[this@CashierRoleDao.number] = cashierRole.number!!
                        it[this@CashierRoleDao.name] = cashierRole.name ?: id.toString()
                        it[this@CashierRoleDao.active] = cashierRole.active!!
                        it[this@CashierRoleDao.revision] = cashierRole.revision!!
                        it[this@CashierRoleDao.document] = cashierRole
                    }
                } else {
                    deleteWhere { this@CashierRoleDao.id eq id }
                }
            }
        }
    }
}
