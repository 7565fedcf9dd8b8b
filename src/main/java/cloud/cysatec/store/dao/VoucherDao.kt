/*
 * Keeps vouchers in a local Exposed table keyed by UUID, with indexed number, name, active and
 * revision columns plus the whole voucher stored as JSON or JSONB. update takes pages either from
 * the cloud client through revision-based paging or from another database, and for each page it
 * deletes inactive records, upserts the rest and records the highest revision seen. updateById
 * fetches one voucher and either upserts or deletes it. Both methods create the table first, and
 * every write runs under the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getVouchers
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.Voucher
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

object VoucherDao : DocumentDao<Voucher>("voucher") {
    override val id: Column<UUID> = uuid("id")
    override val number: Column<String> =
        varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The column type is fixed once, when the object is initialised. Both variants use the same
     * Voucher serializer.
     */
    override val document: Column<Voucher> = if (CloudApiStore.useJsonB) {
        jsonb(
            "document",
            { CloudApiStore.json.encodeToString(Voucher.serializer(), it) },
            { CloudApiStore.json.decodeFromString(Voucher.serializer(), it) }
        )
    } else {
        json(
            "document",
            { CloudApiStore.json.encodeToString(Voucher.serializer(), it) },
            { CloudApiStore.json.decodeFromString(Voucher.serializer(), it) }
        )
    }

    override val primaryKey: Table.PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(VoucherDao)
            }
        }

        val maxRevision = getMaxRevision(db)
        // A local maximum of 0 marks the first sync. After that, deleted records are always
        // requested so that removals reach the local table; on the first sync they are requested
        // only if initializeWithDeleted is set.
        val isNotInitialSync = maxRevision != 0L
        val includeDeleted = maxRevision > 0 || storeConfig.initializeWithDeleted
        // There is nothing to fetch when the cloud revision already equals the local maximum.
        if (cloudRevision != null && cloudRevision == maxRevision) return
        if (sourceDb != null && transaction(sourceDb) {
                // Any schema prefix is stripped before comparing, so "public.voucher" matches
                // "voucher".
                SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName }
            }) {
            return
        }

        val flow = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, maxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
        } else {
            revisionBasedAutoPaging { actualRevision ->
                client.getVouchers().getVouchers {
                    // The first request starts from the local maximum revision, and later pages
                    // use the revision supplied by the paging helper.
                    revision = actualRevision ?: maxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        flow.collect { (result, page) ->
            val (toInsert, toDelete) = result.partition { it.active == true || storeConfig.keepDeleted }
            val toDeleteIds = toDelete.mapNotNull { it.id }
            // Null revisions count as 0. For example, revisions [5, null, 9] give 9, while an
            // empty or all-zero page gives null and the stored revision stays unchanged.
            val maxUpdate = result.map { it.revision ?: 0 }.maxOrNull().takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (toDeleteIds.isNotEmpty()) {
                        VoucherDao.deleteWhere { VoucherDao.id inList toDeleteIds }
                    }

                    if (toInsert.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Delete affected rows when number is unique
                            // Only one local (!) Voucher can have one number
                            val toDeleteBeforeSave = toInsert.filterNot {
                                // On the first sync, records at or below cloudRevision skip the
                                // pre-delete, and a null revision counts as Long.MAX_VALUE so it
                                // never skips. For example, with cloudRevision 100, revision 80 is
                                // skipped and 120 is processed.
                                !isNotInitialSync && (it.revision
                                    ?: Long.MAX_VALUE) <= (cloudRevision ?: 0L)
                            }
                            toDeleteBeforeSave.forEach {
                                val entityId = it.id
                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                val entityNumber = it.number
                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                // Removes rows that carry the same number under another id, so the
                                // following upsert cannot break the unique index.
                                VoucherDao.deleteWhere { number eq entityNumber and (id neq entityId) }
                            }
                        }

                        VoucherDao.batchUpsert(toInsert) {
                            this[VoucherDao.id] = it.id
                                ?: throw IllegalArgumentException("Voucher cannot be saved, the id is null! $it")
                            this[number] = it.number
                                ?: throw IllegalArgumentException("Voucher cannot be saved, the number is null! $it")
                            // The name column receives the id as text.
                            this[name] = it.id.toString()
                            this[active] = it.active
                                ?: throw IllegalArgumentException("Voucher cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision
                                ?: throw IllegalArgumentException("Voucher cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }

                    // The revision is recorded in the same transaction as the row changes, so both
                    // commit together.
                    maxUpdate?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // Runs after the page's transaction has finished and the lock has been released.
            storeConfig.progressTracker?.invoke(Voucher::class, page, result)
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
                SchemaUtils.create(VoucherDao)
            }
        }

        // The network call runs outside the mutex, so other writers to this database are not held
        // up while it waits.
        val voucher = client.getVouchers().getVoucher(id.toString())

        mutex.withLock {
            transaction(db) {
                if (!storeConfig.keepDeleted && voucher.active != true) {
                    VoucherDao.deleteWhere { VoucherDao.id eq id }
                } else {
                    // The number and the other fields use !!, so a null value throws before the
                    // upsert.
                    deleteOthersWithNumber(voucher.number!!, id)
                    VoucherDao.upsert(VoucherDao.id) {
                        it[VoucherDao.id] = id
                        it[number] = voucher.number!!
                        it[name] = id.toString()
                        it[active] = voucher.active!!
                        it[revision] = voucher.revision!!
                        it[document] = voucher
                    }
                }
            }
        }
    }
}
