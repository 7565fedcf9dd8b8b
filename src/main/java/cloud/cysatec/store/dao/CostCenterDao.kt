/*
 * Mirrors cost center documents into a local SQL table through Exposed, either by paging through
 * the cloud API by revision or by copying from another database. update creates the table and
 * reads the highest stored revision. For each page it removes inactive entries, clears rows that
 * would clash on number, upserts the rest and records the page's highest revision, all in one
 * transaction. updateById refreshes a single document the same way. Schema and write steps run
 * under the per-database mutex from CloudApiStore, so writers sharing a database are serialized,
 * while remote fetches happen outside it.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCostCenters
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CostCenter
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

object CostCenterDao : DocumentDao<CostCenter>("cost_center") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set; the write paths then
     * delete rows with a conflicting number first.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Holds the whole CostCenter serialized with CloudApiStore.json; jsonb or json is chosen once,
     * when this object is initialized.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<CostCenter>("document", CloudApiStore.json)
    else json<CostCenter>("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CostCenterDao)
            }
        }

        // This is the highest revision already stored; 0 marks an initial sync.
        val maxRevision = getMaxRevision(db)
        val isNotInitialSync = maxRevision != 0L
        // Deleted records are requested except on a first sync (maxRevision <= 0) without
        // initializeWithDeleted. For example, maxRevision 0 with initializeWithDeleted false gives
        // false, while maxRevision 5 gives true.
        val withDeleted = !(maxRevision <= 0 && !storeConfig.initializeWithDeleted)

        // All work is skipped when the caller's cloud revision equals the stored one; a null
        // cloudRevision always syncs.
        if (cloudRevision == null || cloudRevision != maxRevision) {
            // A source database is used only if it has a cost_center table. The name is compared
            // after the last dot, so schema-qualified names match. Without that table nothing is
            // synced.
            if (sourceDb == null || transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == CostCenterDao.tableName } }) {
                // Copy from the source database when given, otherwise page through the cloud API
                val flow = if (sourceDb != null)
                    // Source rows are cut into pageSize chunks and each chunk is wrapped in a
                    // ResultList with -1 for unknown totals, so both branches yield the same
                    // (items, page) pairs.
                    getAll(withDeleted, sourceDb, maxRevision).chunked(storeConfig.pageSize).asFlow().map {
                        it to ResultList<CostCenter>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                    }
                else
                    revisionBasedAutoPaging {
                        client.getCostCenters().getCostCenters {
                            // it is the revision handed in by revisionBasedAutoPaging; when it is
                            // null, the query starts at the stored maximum.
                            revision = it ?: maxRevision
                            sort = "revision"
                            includeDeleted = withDeleted
                            size = storeConfig.pageSize
                        }
                    }
                flow.collect { (pageResults, page) ->
                    val (docs, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
                    // Entries that are active are written, or all entries when keepDeleted is set;
                    // the others (active false or null) are deleted by id.
                    val deleteDocs = deleted.mapNotNull { it.id }
                    // This is null when the page is empty or every revision is null or 0, and then
                    // the stored revision stays unchanged.
                    val newMaxRevision = pageResults.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }

                    // Deletes, upserts and the revision update share one transaction, so a null
                    // field throwing below rolls back the whole page and the revision does not
                    // advance.
                    mutex.withLock {
                        transaction(db) {
                            if (deleteDocs.isNotEmpty()) {
                                CostCenterDao.deleteWhere {
                                    CostCenterDao.id inList deleteDocs
                                }
                            }

                            // On later syncs the number cleanup runs for every item. On an initial
                            // sync it runs only for items newer than cloudRevision, with a null
                            // revision treated as Long.MAX_VALUE so the item is included.
                            if (docs.isNotEmpty()) {
                                // Drop rows holding the same number under another id so the unique index holds
                                if (CloudApiStore.uniqueIndexOnNumber) docs
                                    .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                    .forEach { item ->
                                        val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                        val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                        CostCenterDao.deleteWhere {
                                            number.eq(itemNumber) and CostCenterDao.id.neq(itemId)
                                        }
                                    }
                                // The upsert is keyed on the primary key id; a null id, number,
                                // active flag or revision aborts it with IllegalArgumentException.
                                CostCenterDao.batchUpsert(docs) {
                                    this[CostCenterDao.id] = it.id ?: throw IllegalArgumentException("CostCenter cannot be saved, the id is null! $it")
                                    this[CostCenterDao.number] = it.number ?: throw IllegalArgumentException("CostCenter cannot be saved, the number is null! $it")
                                    this[CostCenterDao.name] = it.id.toString()
                                    this[CostCenterDao.active] = it.active ?: throw IllegalArgumentException("CostCenter cannot be saved, the active flag is null! $it")
                                    this[CostCenterDao.revision] = it.revision ?: throw IllegalArgumentException("CostCenter cannot be saved, the revision is null! $it")
                                    this[CostCenterDao.document] = it
                                }
                            }

                            if (newMaxRevision != null) Revisions.updateRevision(newMaxRevision, CostCenterDao.tableName, db)
                        }
                    }

                    // The tracker is called once per page, after the lock is released.
                    storeConfig.progressTracker?.invoke(CostCenter::class, page, pageResults)
                }
            }
        }
    }


    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CostCenterDao)
            }
        }

        // The remote fetch runs outside the mutex, so other writers are not held up by the
        // network.
        val document = client.getCostCenters().getCostCenter(id.toString())

        mutex.withLock {
            transaction(db) {
                document.also {
                    // A null active flag counts as inactive here.
                    if (!storeConfig.keepDeleted && it.active != true) {
                        CostCenterDao.deleteWhere {
                            CostCenterDao.id eq id
                        }
                    } else {
                        // Number, active and revision are dereferenced with !!, so a null in any
                        // of them throws NullPointerException and rolls back the transaction.
                        deleteOthersWithNumber(it.number!!, id)
                        CostCenterDao.upsert(CostCenterDao.id) { statement ->
                            statement[CostCenterDao.id] = id
                            statement[CostCenterDao.number] = it.number!!
                            statement[CostCenterDao.name] = id.toString()
                            statement[CostCenterDao.active] = it.active!!
                            statement[CostCenterDao.revision] = it.revision!!
                            statement[CostCenterDao.document] = it
                        }
                    }
                }
            }
        }

    }
}
