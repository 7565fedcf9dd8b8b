/*
 * Mirrors voucher transactions from the cloud API, or from another database, into a local Exposed
 * table that keeps each item as a JSON document alongside indexed id, active flag and revision
 * columns. update reads pages sorted by revision, starting at the highest revision stored locally.
 * For each page it deletes inactive items unless deleted ones are kept, upserts the rest and
 * records the page's maximum revision. updateById refreshes a single item. Both create the table
 * first and run every write under the per-database mutex from CloudApiStore, so concurrent syncs
 * on one database never interleave their transactions.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getVoucherTransactions
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.VoucherTransaction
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object VoucherTransactionDao : DocumentDao<VoucherTransaction>("voucher_transaction") {

    override val id: Column<UUID> = uuid("id")
    /**
     * Whether the index is unique comes from CloudApiStore.uniqueIndexOnNumber; number is always
     * filled with the id string, so values never collide.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The storage type is chosen once by CloudApiStore.useJsonB; both variants encode and decode
     * with the same serializer and CloudApiStore.json.
     */
    override val document: Column<VoucherTransaction> =
        if (CloudApiStore.useJsonB) jsonb<VoucherTransaction>("document", { CloudApiStore.json.encodeToString(VoucherTransaction.serializer(), it) }, { CloudApiStore.json.decodeFromString(VoucherTransaction.serializer(), it) }) else json<VoucherTransaction>("document", { CloudApiStore.json.encodeToString(VoucherTransaction.serializer(), it) }, { CloudApiStore.json.decodeFromString(VoucherTransaction.serializer(), it) })
    override val primaryKey: PrimaryKey = PrimaryKey(id)

    @Suppress("DuplicatedCode")
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(VoucherTransactionDao) } }
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // This is false only when nothing is stored yet (revision 0 or below) and
        // initializeWithDeleted is off. For example, an empty table skips deleted items, while a
        // stored revision of 42 fetches them so later deletions reach local rows.
        val includeDeleted = !(currentMaxRevision <= 0L && !storeConfig.initializeWithDeleted)

        // A null cloudRevision never equals the stored revision, so the sync proceeds.
        if (cloudRevision == currentMaxRevision) {
            return // nothing to update!
        }

        // Copying from a source database stops if it lacks this table; only the part after the
        // last dot is compared, so schema prefixes are ignored.
        if (sourceDb ?.let { sourceDatabase -> transaction(sourceDatabase) { SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName } } } == true) {
            return  // nothing to update, as that table did not exist
        }

        // A source database is read in full above currentMaxRevision and cut into pageSize chunks;
        // otherwise the API is paged by revision.
        val pagedItems: Flow<Pair<List<VoucherTransaction>, ResultList<VoucherTransaction>>> =
            if (sourceDb != null) getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, mapOf(), null, -1, it, it.size, -1) } // synthetic page, the source database has no paging info
            else revisionBasedAutoPaging<VoucherTransaction> { rev ->
                client
                    .getVoucherTransactions()
                    .getVoucherTransactions {
                        // The first request has no rev and resumes from the stored maximum; later
                        // pages take rev from the paging helper.
                        this.revision = rev ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                        this.size = storeConfig.pageSize
                    }
            }

        pagedItems.collect { (items, page) ->
            val (upsert, delete) = items.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = delete.mapNotNull { it.id }
            // A null revision counts as 0. For example, revisions [5, null, 9] give 9; a page with
            // no revisions yields null, and the stored revision is left unchanged.
            val maxRevision = items.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    // inactive entries are removed, unless deleted ones are kept
                    if (deletedIds.isNotEmpty()) VoucherTransactionDao.deleteWhere { id inList deletedIds }
                    if (upsert.isNotEmpty()) {
                        // A null id, active flag or revision throws inside the transaction, which
                        // rolls back the whole page, including its revision update.
                        VoucherTransactionDao.batchUpsert(upsert) { data ->
                            this[VoucherTransactionDao.id] = data.id ?: throw IllegalArgumentException("VoucherTransaction cannot be saved, the id is null! $data")
                            this[number] = data.id.toString()
                            this[name] = data.id.toString()
                            this[active] = data.active ?: throw IllegalArgumentException("VoucherTransaction cannot be saved, the active flag is null! $data")
                            this[revision] = data.revision ?: throw IllegalArgumentException("VoucherTransaction cannot be saved, the revision is null! $data")
                            this[document] = data
                        }
                    }
                    // The revision is written in the same transaction as the rows, so a later run
                    // resumes exactly after the last committed page.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // The tracker runs after the lock is released; for a source database it receives the
            // synthetic page.
            storeConfig.progressTracker?.invoke(VoucherTransaction::class, page, items)
        }
    }

    @Suppress("DuplicatedCode")
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(VoucherTransactionDao) } }
        // The item is fetched before taking the lock, so the network call never holds the mutex.
        val item = client.getVoucherTransactions().getVoucherTransaction(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted. With keepDeleted, the
                // inactive item is upserted instead.
                if (!storeConfig.keepDeleted && item.active != true) {
                    VoucherTransactionDao.deleteWhere { VoucherTransactionDao.id eq id }
                } else {
                    // The upsert is keyed on the id column, so it replaces the existing row for
                    // that id or inserts a new one.
                    VoucherTransactionDao.upsert(VoucherTransactionDao.id) {
                        it[VoucherTransactionDao.id] = id
                        it[number] = id.toString()
                        it[name] = id.toString()
                        it[active] = item.active!!
                        it[revision] = item.revision!!
                        it[document] = item
                    }
                }
            }
        }
    }
}
