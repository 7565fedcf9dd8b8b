/*
 * Mirrors ExternalSystemCall documents into an Exposed table, taking them either page by page from
 * the cloud API by revision or from the same table in another database. Both update and updateById
 * create the table first, then make every write inside the mutex from CloudApiStore.getMutex for
 * that database and inside a transaction. Each page deletes inactive items, clears rows holding a
 * clashing number, upserts the rest and records its highest revision through
 * Revisions.updateRevision. The next run starts from getMaxRevision.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getExternalSystemCalls
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ExternalSystemCall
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

/**
 * Table external_system_call; every column except document copies one field of the document, so it
 * can be indexed and filtered.
 */
object ExternalSystemCallDao : DocumentDao<ExternalSystemCall>("external_system_call") {
    override val id = uuid("id")
    /**
     * The index on number is unique only when CloudApiStore.uniqueIndexOnNumber is set, and the
     * same flag turns on the number cleanup in update.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is chosen once, when the object is initialised, from CloudApiStore.useJsonB,
     * and the document is serialised with CloudApiStore.json.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<ExternalSystemCall>("document", CloudApiStore.json) else json<ExternalSystemCall>("document", CloudApiStore.json)

    /**
     * Rows are keyed by id; the upsert in updateById names id as its conflict column.
     */
    override val primaryKey = PrimaryKey(id)

    /**
     * cloudRevision is the revision the caller reports for the cloud, or null if unknown; a
     * non-null sourceDb replaces the API as the source of items.
     */
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // The table is created under the lock before its maximum revision is read, so a first run
        // on an empty database works.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ExternalSystemCallDao) } }

        val startRevision = getMaxRevision(db)
        // A stored revision of 0 marks a first load; deleted items are then fetched only if
        // initializeWithDeleted is set, while later runs always include them, so deletions reach
        // the local table.
        val isUpdate = startRevision != 0L
        val includeDeleted = startRevision > 0 || storeConfig.initializeWithDeleted

        // When the cloud reports the revision already stored, nothing has changed, so no page is
        // fetched.
        if (cloudRevision != null && cloudRevision == startRevision) {
            return
        }

        // A source database is used only if it already has this table; names are compared after
        // the last dot, so a schema prefix does not matter.
        val containsTable = if (sourceDb != null) transaction(sourceDb) {
            SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
        } else {
            true
        }

        if (!containsTable) {
            return
        }

        // Source rows are split into pages and wrapped in a ResultList with -1 placeholders, so
        // both sources yield the same (items, list) pairs.
        val source = if (sourceDb != null) {
            // Rows from getAll on the source database are cut into pages of pageSize, e.g. 250
            // rows with pageSize 100 give pages of 100, 100 and 50.
            getAll(includeDeleted, sourceDb, startRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
        } else {
            // revisionBasedAutoPaging calls this lambda once per page, and the request asks for
            // results sorted by revision.
            revisionBasedAutoPaging { revision ->
                client.getExternalSystemCalls().getExternalSystemCalls {
                    // The first page starts from the stored maximum revision; later pages use the
                    // revision the paging helper passes in.
                    this.revision = revision ?: startRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }

        // Each page is written in its own transaction, so an exception stops the sync but leaves
        // earlier pages and their revisions committed.
        source.collect { (items, list) ->
            val (changesAddedOrUpdated, changesDeleted) = items.partition { it.active == true || storeConfig.keepDeleted }
            // Items without an id are dropped from the delete list.
            val changesDeletedIds = changesDeleted.mapNotNull { it.id }
            // A missing revision counts as 0; if every item is 0 or the page is empty, the stored
            // revision is not advanced.
            val maxRevision = items.maxOfOrNull { it.revision ?: 0 }.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (changesDeletedIds.isNotEmpty()) {
                        deleteWhere { id inList changesDeletedIds }
                    }

                    if (changesAddedOrUpdated.isNotEmpty()) {
                        // On a first load only items newer than cloudRevision get the number
                        // cleanup; an item without a revision always gets it.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows holding the same number under another id so the unique index is not violated
                            changesAddedOrUpdated.filter { isUpdate || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val itemId = requireNotNull(item.id) { "ExternalSystemCall cannot be saved, the id is null! $item" }
                                    val number = requireNotNull(item.number) { "ExternalSystemCall cannot be saved, the number is null! $item" }
                                    // E.g. for an item with id B and number 42, while row A also
                                    // holds 42, row A is deleted before B is upserted.
                                    deleteWhere { (ExternalSystemCallDao.number eq number) and (ExternalSystemCallDao.id neq itemId) }
                                }
                        }

                        // A null required field throws here and rolls back the whole page,
                        // including its deletes.
                        batchUpsert(changesAddedOrUpdated) { item ->
                            this[ExternalSystemCallDao.id] = requireNotNull(item.id) { "ExternalSystemCall cannot be saved, the id is null! $item" }
                            this[ExternalSystemCallDao.number] = requireNotNull(item.number) { "ExternalSystemCall cannot be saved, the number is null! $item" }
                            // By this point the id has passed requireNotNull, so a missing name
                            // falls back to the id's text and the name column never gets null.
                            this[ExternalSystemCallDao.name] = item.name ?: item.id.toString()
                            this[ExternalSystemCallDao.active] = requireNotNull(item.active) { "ExternalSystemCall cannot be saved, the active flag is null! $item" }
                            this[ExternalSystemCallDao.revision] = requireNotNull(item.revision) { "ExternalSystemCall cannot be saved, the revision is null! $item" }
                            this[ExternalSystemCallDao.document] = item
                        }
                    }

                    // The revision is written in the same transaction, so a failed page is fetched
                    // again on the next run.
                    if (maxRevision != null) {
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }

            // The tracker runs after the page's transaction has returned; for a source database
            // the ResultList it receives holds the -1 placeholders.
            storeConfig.progressTracker?.invoke(ExternalSystemCall::class, list, items)
        }
    }

    /**
     * Refreshes one item by id without reading or writing the stored revision.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ExternalSystemCallDao) } }

        // The item is fetched before the lock is taken, so the mutex is held only while writing.
        val item = client.getExternalSystemCalls().getExternalSystemCall(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && item.active != true) {
                    deleteWhere { ExternalSystemCallDao.id eq id }
                } else {
                    // number, active and revision are asserted with !!; if one is null, a
                    // NullPointerException is thrown inside the transaction, which then rolls
                    // back, including the number cleanup.
                    deleteOthersWithNumber(item.number!!, id)
                    upsert(ExternalSystemCallDao.id) {
                        it[ExternalSystemCallDao.id] = id
                        it[ExternalSystemCallDao.number] = item.number!!
                        it[ExternalSystemCallDao.name] = item.name ?: id.toString()
                        it[ExternalSystemCallDao.active] = item.active!!
                        it[ExternalSystemCallDao.revision] = item.revision!!
                        it[ExternalSystemCallDao.document] = item
                    }
                }
            }
        }
    }
}
