/*
 * Keeps a local Exposed table of time tracking entries in step with either the cloud API or
 * another database that already holds the table. update creates the table, checks the locally
 * stored revision against the given cloud revision, then streams pages ordered by revision: it
 * deletes entries that are not kept and upserts the rest, and records the page's highest revision.
 * updateById fetches a single entry and either upserts or deletes it. Every write runs under the
 * mutex that CloudApiStore returns for the target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTimeTracking
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.TimeTrackingEntry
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
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

internal object TimeTrackingEntryDao : DocumentDao<TimeTrackingEntry>("time_tracking_entry") {
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // The same per-database mutex guards schema creation and every later write, so these steps
        // do not overlap with other writers that hold it.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(TimeTrackingEntryDao, inBatch = false)
            }
        }
        val currentMaxRevision = getMaxRevision(db)

        // Once anything is stored, deleted entries are always requested so that later deletions
        // reach the local table. On an empty table, initializeWithDeleted decides.
        val includeDeleted =
            (currentMaxRevision > 0) || storeConfig.initializeWithDeleted

        // A null cloudRevision never matches, so the sync always runs in that case.
        if (cloudRevision == currentMaxRevision) return
        if (sourceDb != null) {
            val hasTable = transaction(sourceDb) {
                // Table names may carry a schema prefix, so only the part after the last dot is
                // compared. If the source lacks the table, there is nothing to copy.
                SchemaUtils.listTables().any {
                    it.substringAfterLast('.') == TimeTrackingEntryDao.tableName
                }
            }
            if (!hasTable) {
                return
            }
        }

        val sourceFlow = if (sourceDb != null) {
            // Pages read from the source database get a synthetic ResultList
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                }
        } else {
            revisionBasedAutoPaging {
                client.getTimeTracking().getTimeTrackingEntries {
                    // The first request gets null and starts from the local maximum revision.
                    // Later requests use the revision passed in by the paging helper.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        sourceFlow.collect { (result, paging) ->
            // Inactive entries are removed unless deleted entries are kept
            val (newOrChangedObjects, deletedObjects) = result.partition {
                it.active == true || storeConfig.keepDeleted
            }
            val deletedIds = deletedObjects.mapNotNull { it.id }
            // This is the page's highest revision, with a missing revision counted as 0. A result
            // of 0 or an empty page becomes null, so the stored revision is left unchanged. For
            // example, revisions 12, null and 15 give 15.
            val maxNewRevision = result.maxOfOrNull { it.revision ?: 0L }
                .takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        TimeTrackingEntryDao.deleteWhere {
                            id.inList(deletedIds)
                        }
                    }
                    if (newOrChangedObjects.isNotEmpty()) {
                        TimeTrackingEntryDao.batchUpsert(newOrChangedObjects) {
                            // A null id, active flag or revision throws here, which rolls back the
                            // whole transaction, including the deletions for this page.
                            this[TimeTrackingEntryDao.id] = it.id ?: throw IllegalArgumentException(
                                "TimeTrackingEntry cannot be saved, the id is null! $it"
                            )
                            this[TimeTrackingEntryDao.number] = it.id.toString()
                            this[TimeTrackingEntryDao.name] = it.id.toString()
                            this[TimeTrackingEntryDao.active] = it.active ?: throw IllegalArgumentException(
                                "TimeTrackingEntry cannot be saved, the active flag is null! $it"
                            )
                            this[TimeTrackingEntryDao.revision] = it.revision ?: throw IllegalArgumentException(
                                "TimeTrackingEntry cannot be saved, the revision is null! $it"
                            )
                            this[TimeTrackingEntryDao.document] = it
                        }
                    }
                    // The revision is saved in the same transaction as the rows, so both commit or
                    // fail together.
                    maxNewRevision?.let { Revisions.updateRevision(it, TimeTrackingEntryDao.tableName, db) }
                }
            }
            // The progress tracker is called once per page, after the lock is released.
            storeConfig.progressTracker?.let {
                it(TimeTrackingEntry::class, paging, result)
            }
        }
    }

    override val id = uuid("id")
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Whether the column is jsonb or json is fixed when the object is first initialized.
     */
    override val document = if (CloudApiStore.useJsonB)
        jsonb<TimeTrackingEntry>(
            name = "document",
            jsonConfig = CloudApiStore.json
        ) else
        json<TimeTrackingEntry>(
            name = "document",
            jsonConfig = CloudApiStore.json
        )

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(TimeTrackingEntryDao, inBatch = false)
            }
        }
        // The network fetch happens outside the lock, so other writers are not held up while it
        // waits.
        val timeTrackingEntry = client.getTimeTracking().getTimeTrackingEntry(id.toString())
        mutex.withLock {
            transaction(db) {
                // The entry is removed when it is not active and deleted entries are not kept.
                if (storeConfig.keepDeleted || timeTrackingEntry.active == true) {
                    TimeTrackingEntryDao.upsert(TimeTrackingEntryDao.id) {
                        it[TimeTrackingEntryDao.id] = id
                        it[TimeTrackingEntryDao.number] = id.toString()
                        it[TimeTrackingEntryDao.name] = id.toString()
                        // If keepDeleted is set and the fetched entry has a null active flag or
                        // revision, these assertions throw before anything is written.
                        it[TimeTrackingEntryDao.active] = timeTrackingEntry.active!!
                        it[TimeTrackingEntryDao.revision] = timeTrackingEntry.revision!!
                        it[document] = timeTrackingEntry
                    }
                } else {
                    TimeTrackingEntryDao.deleteWhere {
                        TimeTrackingEntryDao.id.eq(id)
                    }
                }
            }
        }
    }
}
