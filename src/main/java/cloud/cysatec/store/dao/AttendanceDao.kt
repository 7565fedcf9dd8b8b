/*
 * Mirrors attendance records into a local SQL table through Exposed, reading them either from the
 * ticketing API or from another database that already holds the same table. `update` pulls records
 * page by page, starting from the highest stored revision. In one transaction per page it deletes
 * inactive rows, upserts the rest, and records the page's top revision. `updateById` refreshes one
 * record. Both create the table first, and both do their writes under the per-database mutex from
 * `CloudApiStore`, so concurrent syncs on one database do not interleave.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTicketing
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Attendance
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

/**
 * Table object that also carries the sync logic; each row stores indexed key fields beside the
 * full record as JSON.
 */
object AttendanceDao : DocumentDao<Attendance>(
    "attendance",
) {
    override val id = uuid("id")
    /**
     * Whether `number` is unique is read from `CloudApiStore` once, when this object is first
     * initialised.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The choice between jsonb and json is made once at initialisation, so it must be set before
     * the table is first used.
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb<Attendance>("document", CloudApiStore.json)
        else json<Attendance>("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // Creates the table if absent before the max revision is read, so that read has a table to
        // query.
        mutex.withLock { transaction(db) { SchemaUtils.create(AttendanceDao) } }
        val currentMaxRevision = getMaxRevision(db)

        val isNotInitialSync = currentMaxRevision != 0L
        // Example: on a first sync (max revision 0) with `initializeWithDeleted` false, deleted
        // records are not requested at all.
        val requestedDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // A null `cloudRevision` never matches, so the sync then always runs.
        if (cloudRevision == currentMaxRevision)
            return
        // Table names are compared after the last dot, so a schema-qualified name still matches; a
        // source lacking the table leaves this database untouched.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } })
            return

        // pages read from the source database are wrapped in a synthetic ResultList
        val all = if (sourceDb != null) getAll(requestedDeleted, sourceDb, currentMaxRevision)
            .chunked(storeConfig.pageSize)
            .asFlow()
            .map { it to ResultList<Attendance>(-1, emptyMap(), null, -1, it, it.size, -1) }
        else revisionBasedAutoPaging { lastRevision ->
            client.getTicketing().getAttendances {
                // Only the first request falls back to the stored max revision; later pages pass
                // on the revision supplied by the paging helper.
                revision = lastRevision ?: currentMaxRevision
                sort = "revision"
                includeDeleted = requestedDeleted
                this.size = storeConfig.pageSize
            }
        }
        all.collect { (results, page) ->
            val (attendances, deleted) = results.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // A missing revision counts as 0, and a page whose maximum is 0 yields null, so no
            // revision is recorded for it.
            val revision = results.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty())
                        deleteWhere { AttendanceDao.id inList deletedIds }
                    if (attendances.isNotEmpty()) {
                        // drop other rows holding the same number before upserting
                        if (CloudApiStore.uniqueIndexOnNumber) attendances.filter {
                            // On the first sync, only records newer than `cloudRevision` get this
                            // cleanup; a missing `cloudRevision` counts as 0 and a missing record
                            // revision as `Long.MAX_VALUE`, so such records are always cleaned.
                            isNotInitialSync || (cloudRevision ?: 0) < (it.revision ?: Long.MAX_VALUE)
                        }.forEach {
                            // Throwing here aborts the whole transaction, so no part of this page
                            // is written.
                            val id = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                            val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                            AttendanceDao.deleteWhere { (AttendanceDao.number eq number) and (AttendanceDao.id neq id) }
                        }
                        AttendanceDao.batchUpsert(attendances) { attendance ->
                            this[AttendanceDao.id] = attendance.id
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $attendance")
                            this[AttendanceDao.number] = attendance.number
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $attendance")
                            this[AttendanceDao.name] = attendance.id.toString()
                            this[AttendanceDao.active] = attendance.active
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the active flag is null! $attendance")
                            this[AttendanceDao.revision] = attendance.revision
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the revision is null! $attendance")
                            this[document] = attendance
                        }
                    }
                    if (revision != null)
                        // The revision is stored in the same transaction as the rows, so a failed
                        // page leaves the stored revision unchanged.
                        Revisions.updateRevision(revision, tableName, db)
                }
            }

            // Reported only after the page's transaction has finished.
            storeConfig.progressTracker?.invoke(Attendance::class, page, results)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(AttendanceDao) } }

        // The remote fetch happens outside the lock, so other writers are not blocked during the
        // network call.
        val entity = client.getTicketing().getAttendance(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in `update`, a null `active` flag counts as inactive.
                if (!storeConfig.keepDeleted && entity.active != true) {
                    AttendanceDao.deleteWhere { AttendanceDao.id eq id }
                } else {
                    // This runs whatever `uniqueIndexOnNumber` is set to; each `!!` throws if that
                    // field is null, before any row is written.
                    deleteOthersWithNumber(entity.number!!, id)
                    AttendanceDao.upsert(AttendanceDao.id) {
                        it[AttendanceDao.id] = id
                        it[number] = entity.number!!
                        it[name] = id.toString()
                        it[active] = entity.active!!
                        it[revision] = entity.revision!!
                        it[document] = entity
                    }
                }
            }
        }
    }
}
