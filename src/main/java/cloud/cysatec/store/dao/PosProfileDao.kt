/*
 * Keeps a local table of PosProfile documents in step with the cloud, either by paging the API by
 * revision or by copying rows from another database. The sync creates the table, reads the highest
 * stored revision, and returns early when that already equals the cloud revision. Each page then
 * deletes inactive profiles, upserts the rest with their indexed columns and the whole JSON
 * document, and records the page's highest revision, all in one transaction. Table creation and
 * writes hold the mutex CloudApiStore returns for the target database, and updateById refreshes a
 * single profile the same way.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.posProfiles
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PosProfile
import cloud.cysatec.model.ResultList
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
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

internal object PosProfileDao : DocumentDao<PosProfile>(tableName = "pos_profile") {
    override val id = uuid("id")
    /**
     * Uniqueness follows CloudApiStore.uniqueIndexOnNumber; when it is set, the sync first removes
     * rows that hold the same number under a different id.
     */
    override val number = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is chosen once, when the object is first loaded, so changing useJsonB later
     * does not affect this table.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<PosProfile>("document", CloudApiStore.json)
    } else {
        json<PosProfile>("document", CloudApiStore.json)
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table must exist before getMaxRevision reads it, including on the very first sync.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PosProfileDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored revision of 0 is treated as an empty table, so this is the first sync.
        val isNotInitialSync = currentMaxRevision != 0L
        // After the first sync, deleted profiles are always requested so their removals reach the
        // local table; on the first sync only if initializeWithDeleted is set.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // A null cloudRevision never matches, so the sync always runs.
        if (cloudRevision == currentMaxRevision) {
            return
        }

        // Nothing to copy if the source database has no such table yet
        when {
            sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            } -> return
            else -> Unit
        }

        (sourceDb?.let {
            // Each chunk of pageSize rows is paired with a ResultList built from that chunk,
            // giving the collector the same pair shape as API pages.
            getAll(
                includeDeleted = includeDeleted,
                db = sourceDb,
                revision = currentMaxRevision
            ).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
            }
        }
            ?: revisionBasedAutoPaging(
                getPageContent = { revision ->
                    client.posProfiles.getPosProfiles {
                        // Sorting by revision lets each following page continue from the last
                        // revision seen.
                        this.revision = revision ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                        size = storeConfig.pageSize
                    }
                }
            )).collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Null revisions count as 0; revisions 5, null and 9 give 9, while an empty page or
            // all zeros gives null and leaves the stored revision unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    // Deleting before upserting in the same transaction leaves no inactive row
                    // behind.
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { id inList deletedIds }
                    }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On the first sync, only items newer than cloudRevision are checked
                            // for clashing numbers; a null item revision counts as newest and a
                            // null cloudRevision as 0. With cloudRevision 100, an item at revision
                            // 50 is skipped.
                            list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach { item ->
                                val itemId = item.id
                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                val itemNumber = item.number
                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                // Clearing the clashing row first keeps the upsert from breaking
                                // the unique number index.
                                deleteWhere {
                                    (number eq itemNumber) and (id neq itemId)
                                }
                            }
                        }
                        // The upsert is keyed on the primary key; any null required field throws
                        // and ends the transaction with an exception.
                        batchUpsert(list) { posProfile ->
                            this[PosProfileDao.id] = posProfile.id
                                ?: throw IllegalArgumentException("PosProfile cannot be saved, the id is null! $posProfile")
                            this[number] = posProfile.number
                                ?: throw IllegalArgumentException("PosProfile cannot be saved, the number is null! $posProfile")
                            // A missing name falls back to the id's text.
                            this[name] = posProfile.name
                                ?: posProfile.id?.toString() ?: throw IllegalArgumentException(
                                    "PosProfile cannot be saved, the name is null! $posProfile"
                                )
                            this[active] = posProfile.active
                                ?: throw IllegalArgumentException("PosProfile cannot be saved, the active flag is null! $posProfile")
                            this[revision] = posProfile.revision
                                ?: throw IllegalArgumentException("PosProfile cannot be saved, the revision is null! $posProfile")
                            this[document] = posProfile
                        }
                    }
                    if (maxRevision != null) {
                        // Storing the revision in the same transaction as the rows keeps it from
                        // getting ahead of the data that was written.
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }
            // Progress is reported after the lock is released, once per page.
            storeConfig.progressTracker?.invoke(PosProfile::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PosProfileDao)
            }
        }
        // The network call runs outside the lock, so other writers are not blocked while it waits.
        val posProfile = client.posProfiles.getPosProfile(id = id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && posProfile.active != true) {
                    deleteWhere { PosProfileDao.id eq id }
                } else {
                    // A null number throws here, before anything is deleted or upserted.
                    deleteOthersWithNumber(posProfile.number!!, id)
                    upsert(PosProfileDao.id) { statement ->
                        statement[this.id] = id
                        // A missing number, active flag or revision throws here, and nothing is
                        // written.
                        statement[this.number] = posProfile.number!!
                        statement[this.name] = posProfile.name ?: id.toString()
                        statement[active] = posProfile.active!!
                        statement[this.revision] = posProfile.revision!!
                        statement[this.document] = posProfile
                    }
                }
            }
        }
    }
}
