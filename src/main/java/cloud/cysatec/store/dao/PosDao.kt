/*
 * Mirrors points of sale from the cloud API into a local Exposed table, with indexed id, number,
 * name, active and revision columns plus the whole object stored as a JSON or JSONB document. A
 * full update reads either from another database's copy of the table or from revision-sorted API
 * pages. For each page it deletes inactive items unless deleted ones are kept, clears rows that
 * would clash on number, batch-upserts the rest and records the page's highest revision. A
 * single-item update fetches one point of sale and applies the same delete-or-upsert rule. Table
 * creation and every write run under the mutex obtained for the target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.pointsOfSale
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Pos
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

object PosDao : DocumentDao<Pos>("pos") {
    override val id = uuid("id")
    /**
     * Whether the number index is unique comes from CloudApiStore.uniqueIndexOnNumber; when it is,
     * the number-clash deletion in update has to run before the upsert.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * JSONB or plain JSON is chosen once, when the object is first initialised; both variants
     * serialise with Pos.serializer() through CloudApiStore.json.
     */
    override val document = if (CloudApiStore.useJsonB) with(jsonb<Pos>(
        "document",
        { CloudApiStore.json.encodeToString(Pos.serializer(), it) },
        { CloudApiStore.json.decodeFromString(Pos.serializer(), it) })) {this} else with(json<Pos>(
        "document",
        { CloudApiStore.json.encodeToString(Pos.serializer(), it) },
        { CloudApiStore.json.decodeFromString(Pos.serializer(), it) })) {this}

    override val primaryKey get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(PosDao) } }
        // A stored maximum of 0 counts as an initial sync, and deleted items are requested only
        // after that, or from the start when initializeWithDeleted is set.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // If the cloud and local revisions match, for example both 120, nothing is fetched.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        }
        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                val tables = SchemaUtils.listTables()
                // Table names may carry a schema prefix, so "public.pos" is compared as "pos".
                tables.any { it.substringAfterLast('.') == tableName }
            }
            if (!tableExists) {
                return
            }
        }
        val flow = if (sourceDb != null) {
            val entries = getAll(includeDeleted, sourceDb, currentMaxRevision)
            // Source rows are wrapped in a ResultList that uses -1 for unknown totals, so each
            // chunk reaches the collector and the progress tracker in the same shape as an API
            // page.
            entries.chunked(storeConfig.pageSize)
                .asFlow().map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                client.pointsOfSale.getPointsOfSale {
                    // The pager's revision is used when it supplies one; otherwise the request
                    // starts from the local maximum.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (items, resultList) ->
            val (mapped, deleted) = items.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Null revisions count as 0, and a maximum of 0 or an empty page gives null, so no
            // revision is recorded.
            val maxRevision = items.maxOfOrNull { it.revision ?: 0 }.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { id inList deletedIds }
                    }
                    if (mapped.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            (if (isNotInitialSync) {
                                mapped
                            } else {
                                // On an initial sync, only items newer than cloudRevision get the
                                // clash deletion, and items with no revision always pass. For
                                // example, with cloudRevision 50, an item at revision 40 is
                                // skipped.
                                mapped.filter {
                                    (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                                }
                            }).forEach {
                                val itemId = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                // This removes any row that has the same number under a different
                                // id, so the unique index does not reject the upsert.
                                deleteWhere {
                                    (PosDao.number eq itemNumber) and (PosDao.id neq itemId)
                                }
                            }
                        }
                        // Any missing required field throws IllegalArgumentException, and the
                        // page's transaction is not committed. The name falls back to the id as a
                        // string.
                        batchUpsert(mapped) {
                            this[PosDao.id] = requireNotNull(it.id) { "Pos cannot be saved, the id is null! $it" }
                            this[number] = requireNotNull(it.number) { "Pos cannot be saved, the number is null! $it" }
                            this[name] = requireNotNull(it.name ?: it.id?.toString()) { "Pos cannot be saved, the name is null! $it" }
                            this[active] = requireNotNull(it.active) { "Pos cannot be saved, the active flag is null! $it" }
                            this[revision] = requireNotNull(it.revision) { "Pos cannot be saved, the revision is null! $it" }
                            this[document] = it
                        }
                    }
                    maxRevision?.apply {
                        // The revision is recorded in the same transaction, so it commits together
                        // with the page's rows.
                        Revisions.updateRevision(this, tableName, db)
                    }
                }
            }
            // The progress tracker is called once per page, after the lock is released.
            storeConfig.progressTracker?.invoke(Pos::class, resultList, items)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(PosDao) } }
        val pos = client.pointsOfSale.getPointOfSale(id.toString())
        mutex.withLock {
            transaction(db) {
                // A missing active flag is treated as inactive here.
                if (!storeConfig.keepDeleted && pos.active != true) {
                    deleteWhere { PosDao.id eq id }
                } else {
                    // The !! operators throw a NullPointerException when the API returns no
                    // number, active flag or revision.
                    deleteOthersWithNumber(pos.number!!, id)
                    // The upsert resolves conflicts on the id column.
                    upsert(PosDao.id) {
                        it[PosDao.id] = id
                        it[number] = pos.number!!
                        it[name] = pos.name ?: id.toString()
                        it[active] = pos.active!!
                        it[revision] = pos.revision!!
                        it[document] = pos
                    }
                }
            }
        }
    }
}
