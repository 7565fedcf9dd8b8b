/*
 * Mirrors time tracking entities into a local Exposed table keyed by id, with indexed number,
 * name, active and revision columns beside the whole entity stored as JSON or JSONB. update syncs
 * in steps: it creates the table and reads the stored maximum revision. It then streams pages,
 * either from another database or from the API client by revision. For each page it deletes
 * inactive rows, upserts the rest and records the new maximum revision. updateById refreshes one
 * entity the same way, and both methods do every table write under the per-database mutex from
 * CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTimeTracking
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.TimeTrackingEntity
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

internal object TimeTrackingEntityDao : DocumentDao<TimeTrackingEntity>("time_tracking_entity") {
    override val id = uuid("id")

    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set; the same flag turns
     * on the duplicate-number deletions in update.
     */
    override val number = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name = varchar("name", 255)
        .index()

    override val active = bool("active")
        .index()

    override val revision = long("revision")
        .index()

    /**
     * The column type is fixed once, when the object is initialized; both variants use the same
     * serializer, so the flag changes only the SQL storage type.
     */
    override val document =
        if (CloudApiStore.useJsonB) {
            jsonb<TimeTrackingEntity>(
                "document",
                { CloudApiStore.json.encodeToString(TimeTrackingEntity.serializer(), it) },
                { CloudApiStore.json.decodeFromString(TimeTrackingEntity.serializer(), it) }
            )
        } else {
            json<TimeTrackingEntity>(
                "document",
                { CloudApiStore.json.encodeToString(TimeTrackingEntity.serializer(), it) },
                { CloudApiStore.json.decodeFromString(TimeTrackingEntity.serializer(), it) }
            )
        }

    /**
     * The id alone is the primary key, which is what batchUpsert falls back to as its conflict
     * target.
     */
    override val primaryKey get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        // Creating the table under the mutex keeps concurrent syncs on the same database from
        // running the DDL at the same time.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(TimeTrackingEntityDao)
            }
        }

        val maxRevision = getMaxRevision(db)
        val isNotInitialSync = maxRevision != 0L
        // On later syncs deleted entities are always requested, so that deletions since the stored
        // revision reach the table; on the first sync (maximum 0), they are requested only with
        // initializeWithDeleted.
        val includeDeleted = maxRevision > 0L || storeConfig.initializeWithDeleted
        // A matching revision means nothing is new; a null cloudRevision never matches, so the
        // sync goes on.
        if (cloudRevision == maxRevision) {
            return
        }
        // A source database without this table, matched by name after any schema prefix, leaves
        // the local table untouched.
        if (sourceDb != null && transaction(sourceDb) {
            SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName }
        }) {
            return
        }

        // Source rows are cut into pageSize chunks, for example 250 rows with pageSize 100 become
        // 100, 100 and 50, each wrapped in a ResultList holding the chunk and its size, with -1 in
        // the other numeric fields.
        val pages: Flow<Pair<List<TimeTrackingEntity>, ResultList<TimeTrackingEntity>>> = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, maxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
        } else {
            revisionBasedAutoPaging { revision: Long? ->
                client.getTimeTracking().getTimeTrackingEntities {
                    // The first request has no revision and starts from the stored maximum; later
                    // requests take the revision handed in by the paging helper.
                    this.revision = revision ?: maxRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }

        pages.collect { (pageResults: List<TimeTrackingEntity>, page: ResultList<TimeTrackingEntity>) ->
            val (toUpsert, toDeleteObj) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val toDelete = toDeleteObj.mapNotNull { it.id }

            // Null revisions count as 0, so revisions 5, null and 9 give 9; an empty page or an
            // all-zero result leaves the stored revision as it is.
            val newMaxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                // Deletes, upserts and the revision record share one transaction, so a throwing
                // requireNotNull rolls back the whole page and the next sync starts again from the
                // old revision.
                transaction(db) {
                    if (toDelete.isNotEmpty()) {
                        deleteWhere { id inList toDelete }
                    }

                    if (toUpsert.isNotEmpty()) {
                        // On the initial sync only items whose revision is above cloudRevision get
                        // the number cleanup, with a null revision counting as highest and a null
                        // cloudRevision as 0; later syncs check every item.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows that hold the same number under a different id before upserting
                            toUpsert
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val itemId = requireNotNull(item.id) { "Attendance cannot be saved, the id is null! $item" }
                                    val itemNumber = requireNotNull(item.number) { "Attendance cannot be saved, the number is null! $item" }
                                    deleteWhere { (this@TimeTrackingEntityDao.number eq itemNumber) and (this@TimeTrackingEntityDao.id neq itemId) }
                                }
                        }
                        batchUpsert(toUpsert) {
                            this[TimeTrackingEntityDao.id] = requireNotNull(it.id) { "TimeTrackingEntity cannot be saved, the id is null! $it" }
                            this[TimeTrackingEntityDao.number] = requireNotNull(it.number) { "TimeTrackingEntity cannot be saved, the number is null! $it" }
                            // The name falls back to the id's text and throws only when both are
                            // null.
                            this[TimeTrackingEntityDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("TimeTrackingEntity cannot be saved, the name is null! $it")
                            this[TimeTrackingEntityDao.active] = requireNotNull(it.active) { "TimeTrackingEntity cannot be saved, the active flag is null! $it" }
                            this[TimeTrackingEntityDao.revision] = requireNotNull(it.revision) { "TimeTrackingEntity cannot be saved, the revision is null! $it" }
                            this[TimeTrackingEntityDao.document] = it
                        }
                    }

                    newMaxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // The callback runs once per page, after the commit and outside the lock, even when
            // the page wrote nothing.
            storeConfig.progressTracker?.let { it(TimeTrackingEntity::class, page, pageResults) }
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
                SchemaUtils.create(TimeTrackingEntityDao)
            }
        }

        // The fetch runs outside the mutex, so waiting on the network does not block other writers
        // to this database.
        val timeTrackingEntity = client.getTimeTracking().getTimeTrackingEntity(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted; a null number or
                // revision makes the !! below throw, so nothing is written.
                if (!storeConfig.keepDeleted && timeTrackingEntity.active != true) {
                    deleteWhere {
                        TimeTrackingEntityDao.id eq id
                    }
                } else {
                    // Unlike update, this step runs whatever the uniqueIndexOnNumber setting.
                    deleteOthersWithNumber(timeTrackingEntity.number!!, id)
                    // The row is keyed by the id argument rather than by the fetched entity's own
                    // id field.
                    TimeTrackingEntityDao.upsert(TimeTrackingEntityDao.id) {
                        it[TimeTrackingEntityDao.id] = id
                        it[number] = timeTrackingEntity.number!!
                        it[name] = timeTrackingEntity.name ?: id.toString()
                        it[active] = timeTrackingEntity.active!!
                        it[revision] = timeTrackingEntity.revision!!
                        it[document] = timeTrackingEntity
                    }
                }
            }
        }
    }
}
