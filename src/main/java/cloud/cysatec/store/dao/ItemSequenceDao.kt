/*
 * Mirrors item sequences into a local Exposed table that has one row per id, indexed number, name,
 * active and revision columns, and the whole entity in a JSON document column. update reads
 * entries newer than the highest stored revision, either from the cloud client through
 * revision-based auto paging or from the same table in sourceDb split into pages. For each page it
 * deletes inactive entries, upserts the rest and records the page's top revision. updateById
 * refreshes a single entity by id. Schema creation and every write run under the mutex
 * CloudApiStore returns for db, so writes to one Database are serialized.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getItemSequences
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ItemSequence
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.Flow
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
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object ItemSequenceDao : DocumentDao<ItemSequence>("item_sequence") {

    override val id: Column<UUID> = uuid("id")
    /**
     * The number index is unique only when uniqueIndexOnNumber is set, which is why rows holding a
     * reused number under another id are deleted before writing.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * Chosen once when the object initializes: jsonb or plain json, both using the shared
     * CloudApiStore.json and the ItemSequence serializer.
     */
    override val document: Column<ItemSequence> = if (CloudApiStore.useJsonB) jsonb<ItemSequence>("document",
        CloudApiStore.json, ItemSequence.serializer())
    else json<ItemSequence>("document",
        CloudApiStore.json, ItemSequence.serializer())

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    /**
     * If cloudRevision equals the local maximum revision, the method returns before fetching
     * anything.
     */
    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ItemSequenceDao) } }
        val currentMaxRevision = getMaxRevision(db)
        // A nonzero stored maximum means an earlier sync wrote rows. Deleted entries are requested
        // from then on, and on a first sync only when initializeWithDeleted is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeletedValue = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        if (cloudRevision == currentMaxRevision) return
        // Compares the unqualified table name, the part after the last dot, so schema-prefixed
        // names still match. If sourceDb has no such table, nothing is copied.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) return
        val flow: Flow<Pair<List<ItemSequence>, ResultList<ItemSequence>>> = if (sourceDb != null) {
            getAll(includeDeletedValue, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                // Rows read locally have no server paging data, so -1 marks the unknown totals and
                // the page keeps the same shape that progressTracker receives on the API path.
                Pair(it, ResultList<ItemSequence>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1))
            }
        } else {
            revisionBasedAutoPaging {
                client.getItemSequences().getItemSequences {
                    // The first request starts at the stored maximum. Later requests use the
                    // revision the pager passes in.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    includeDeleted = includeDeletedValue
                    size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (list, page) ->
            val (toStore, toDelete) = list.partition { it.active == true || storeConfig.keepDeleted }
            // Inactive entries are removed by id unless keepDeleted is set, in which case every
            // entry is stored. Entries with a null id are left out of the deletion.
            val idsToDelete = toDelete.mapNotNull { it.id }
            // Null revisions count as 0. For example, [5, null, 9] gives 9, while a page where
            // every revision is null or 0 gives null, and the stored revision is then not
            // advanced.
            val newLatestRevision = list.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (idsToDelete.isNotEmpty()) ItemSequenceDao.deleteWhere { id.inList(idsToDelete) }
                    if (toStore.isNotEmpty()) {
                        // On a first sync, only entries newer than cloudRevision get the number
                        // cleanup, with a null revision treated as newest. With cloudRevision 100,
                        // an entry at revision 80 is skipped.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows that hold the same number under a different id
                            toStore.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { itemSequence ->
                                require(itemSequence.id != null) { "ItemSequence cannot be saved, the id is null! $itemSequence" }
                                require(itemSequence.number != null) { "ItemSequence cannot be saved, the number is null! $itemSequence" }
                                ItemSequenceDao.deleteWhere { number eq itemSequence.number!! and (id neq itemSequence.id!!) }
                            }
                        }
                        // A failed require throws inside the transaction, which rolls back the
                        // whole page, including its deletions and the revision update.
                        ItemSequenceDao.batchUpsert(toStore) { itemSequence ->
                            require(itemSequence.id != null) { "ItemSequence cannot be saved, the id is null! $itemSequence" }
                            this[ItemSequenceDao.id] = itemSequence.id!!
                            require(itemSequence.number != null) { "ItemSequence cannot be saved, the number is null! $itemSequence" }
                            this[number] = itemSequence.number!!
                            require(itemSequence.name != null || itemSequence.id != null) { "ItemSequence cannot be saved, the name is null! $itemSequence" }
                            this[name] = itemSequence.name ?: itemSequence.id!!.toString()
                            require(itemSequence.active != null) { "ItemSequence cannot be saved, the active flag is null! $itemSequence" }
                            this[active] = itemSequence.active!!
                            require(itemSequence.revision != null) { "ItemSequence cannot be saved, the revision is null! $itemSequence" }
                            this[revision] = itemSequence.revision!!
                            this[document] = itemSequence
                        }
                    }
                    // Saved in the same transaction as the rows, so the recorded revision moves
                    // forward only together with committed data.
                    if (newLatestRevision != null) Revisions.updateRevision(newLatestRevision, tableName, db)
                }
            }
            // Called once per page after the lock is released.
            storeConfig.progressTracker?.invoke(ItemSequence::class, page, list)
        }
    }

    /**
     * Fetches the entity directly and does not touch the Revisions table.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ItemSequenceDao) } }
        val updatedEntity = client.getItemSequences().getItemSequence(id.toString())
        mutex.withLock {
            transaction(db) {
                // An active flag that is false or null deletes the row, unless keepDeleted is set.
                if (!storeConfig.keepDeleted && updatedEntity.active != true) {
                    ItemSequenceDao.deleteWhere { this.id eq id }
                } else {
                    // Clears other ids holding this number before the upsert. A null number throws
                    // here.
                    deleteOthersWithNumber(updatedEntity.number!!, id)
                    // Conflicts are resolved on the id column, so an existing row is overwritten.
                    ItemSequenceDao.upsert(ItemSequenceDao.id) {
                        it[ItemSequenceDao.id] = id
                        // A null number, active flag or revision throws here and rolls back the
                        // transaction.
                        it[number] = updatedEntity.number!!
                        it[name] = updatedEntity.name ?: id.toString()
                        it[active] = updatedEntity.active!!
                        it[revision] = updatedEntity.revision!!
                        it[document] = updatedEntity
                    }
                }
            }
        }
    }
}
