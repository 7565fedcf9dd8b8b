/*
 * Mirrors entry gates from the cloud ticketing API, or from another local database, into an
 * Exposed table keyed by id, with the whole object stored in a JSON column. update reads pages
 * ordered by revision, starting at the highest revision already stored. For each page it deletes
 * gates that are not active unless deleted ones are kept, upserts the rest and records the page's
 * highest revision. updateById does the same for one gate. Both create the table first and do
 * their writes under a per-database mutex, so syncs against one database do not interleave.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTicketing
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.EntryGate
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Column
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

object EntryGateDao : DocumentDao<EntryGate>("entry_gate") {

    override val id = uuid("id")

    /**
     * Whether the number index is unique comes from CloudApiStore.uniqueIndexOnNumber when this
     * object is initialised, so changing the flag later does not alter this column.
     */
    override val number = varchar("number", 255).index(
        isUnique = CloudApiStore.uniqueIndexOnNumber
    )

    override val name = varchar("name", 255).index()

    override val active = bool("active").index()

    override val revision = long("revision").index()

    /**
     * The jsonb or json column type is chosen once, at initialisation; both encode the full
     * EntryGate with the shared CloudApiStore.json instance.
     */
    override val document: Column<EntryGate> = if (CloudApiStore.useJsonB)
        jsonb(
            name = "document",
            serialize = { CloudApiStore.json.encodeToString(EntryGate.serializer(), it) },
            deserialize = { CloudApiStore.json.decodeFromString(EntryGate.serializer(), it) }
        )
    else
        json(
            name = "document",
            serialize = { CloudApiStore.json.encodeToString(EntryGate.serializer(), it) },
            deserialize = { CloudApiStore.json.decodeFromString(EntryGate.serializer(), it) }
        )

    override val primaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // The table is created under the same mutex as the writes, so a concurrent sync cannot
        // write before the table exists.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(EntryGateDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks the first sync. Deleted gates are then fetched only if
        // initializeWithDeleted is set; after that they are always fetched, so deletions reach
        // this table.
        val isNotInitialSync = currentMaxRevision != 0L

        val includeDeleted = (currentMaxRevision > 0L || storeConfig.initializeWithDeleted)

        // A null cloudRevision never equals the stored Long, so that case always syncs.
        if (cloudRevision == currentMaxRevision) return

        if (sourceDb != null) {
            val exists = transaction(sourceDb) {
                // Table names may carry a schema prefix, so only the part after the last dot is
                // compared; a missing table ends the sync quietly.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!exists) return
        }

        (if (sourceDb != null) {
            // Rows newer than the stored revision are split into pageSize chunks. Each chunk is
            // wrapped in a ResultList with -1 counters so both branches emit the same (items,
            // page) pairs.
            getAll(includeDeleted = includeDeleted, db = sourceDb, revision = currentMaxRevision).chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
                }

        } else {
            // The paging helper passes null for the first request, which then starts from
            // currentMaxRevision.
            revisionBasedAutoPaging { revision ->
                client.getTicketing().getEntryGates {
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }).collect { (pageResults, page) ->
                val list = pageResults.filter { it.active == true || storeConfig.keepDeleted }
                val deleted = pageResults.filterNot { it.active == true || storeConfig.keepDeleted }
                val deletedIds = deleted.mapNotNull { it.id }
                // A missing revision counts as 0. For example, revisions 5, null and 9 give 9. An
                // empty page, or one whose maximum is 0, gives null, and the stored revision is
                // left unchanged.
                val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

                mutex.withLock {
                    transaction(db) {
                        // Deletions run before the upsert, in the same transaction as the revision
                        // update, so a failure rolls back the whole page.
                        if (deletedIds.isNotEmpty()) deleteWhere { EntryGateDao.id inList deletedIds }
                        if (list.isNotEmpty()) {
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                // Drop other rows holding the same number so the unique index does not block the upsert
                                list.asSequence().filter {
                                    // On the first sync, only items newer than cloudRevision (null
                                    // counts as 0) get the number cleanup. An item with no
                                    // revision always gets it.
                                    isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision
                                        ?: 0L)
                                }.forEach { item ->
                                    val itemId = item.id ?: throw IllegalArgumentException(
                                        "Attendance cannot be saved, the id is null! $item"
                                    )
                                    val itemNumber = item.number ?: throw IllegalArgumentException(
                                        "Attendance cannot be saved, the number is null! $item"
                                    )
                                    deleteWhere { number eq itemNumber and (id neq itemId) }
                                }
                            }
                            // Any required field that is null throws, which aborts the transaction
                            // for the whole page.
                            batchUpsert(list) { entryGate ->
                                this[this@EntryGateDao.id] = entryGate.id ?: throw IllegalArgumentException(
                                    "EntryGate cannot be saved, the id is null! $entryGate"
                                )
                                this[number] = entryGate.number ?: throw IllegalArgumentException(
                                    "EntryGate cannot be saved, the number is null! $entryGate"
                                )
                                // A missing name falls back to the id's text.
                                this[name] = entryGate.name ?: entryGate.id?.toString() ?: throw IllegalArgumentException(
                                    "EntryGate cannot be saved, the name is null! $entryGate"
                                )
                                this[active] = entryGate.active ?: throw IllegalArgumentException(
                                    "EntryGate cannot be saved, the active flag is null! $entryGate"
                                )
                                this[revision] = entryGate.revision ?: throw IllegalArgumentException(
                                    "EntryGate cannot be saved, the revision is null! $entryGate"
                                )
                                this[document] = entryGate
                            }
                        }
                        if (maxRevision != null) {
                            Revisions.updateRevision(
                                maxRevision,
                                tableName,
                                db
                            )
                        }
                    }
                }
                // Progress is reported after the lock is released, once per page.
                storeConfig.progressTracker?.invoke(EntryGate::class, page, pageResults)
            }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(EntryGateDao)
            }
        }
        // The gate is fetched outside the lock, so the network call does not block other writers.
        val entryGate = client.getTicketing().getEntryGate(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted. Every field read with
                // !! below must be non-null, or it throws.
                if (storeConfig.keepDeleted || entryGate.active == true) {
                    // Unlike the page sync, this runs whether or not the number index is unique.
                    deleteOthersWithNumber(entryGate.number!!, id)
                    upsert(this@EntryGateDao.id) {
                        it[this@EntryGateDao.id] = id
                        it[number] = entryGate.number!!
                        it[name] = entryGate.name ?: id.toString()
                        it[active] = entryGate.active!!
                        it[revision] = entryGate.revision!!
                        it[document] = entryGate
                    }
                } else {
                    // A gate that is inactive, or has no active flag, is removed locally unless
                    // deleted gates are kept.
                    deleteWhere { this@EntryGateDao.id eq id }
                }
            }
        }
    }
}
