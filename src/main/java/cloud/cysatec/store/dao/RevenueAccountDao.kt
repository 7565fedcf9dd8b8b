/*
 * Mirrors revenue accounts from the cloud API, or from another database that already holds this
 * table, into a local table keyed by UUID, with the full account kept as a JSON document beside a
 * few indexed columns. The update method pages through accounts in revision order and commits each
 * page in its own transaction. In that transaction it deletes rows that are no longer kept,
 * upserts the rest and records the page's highest revision so the next run resumes from there. The
 * updateById method refreshes one account the same way. Both methods create the table first and
 * serialize every write through one mutex per database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getRevenueAccounts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.RevenueAccount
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

object RevenueAccountDao : DocumentDao<RevenueAccount>("revenue_account") {
    override val id = uuid("id")
    /**
     * The unique index on number exists only when CloudApiStore.uniqueIndexOnNumber is set, and
     * the same flag decides whether update clears other rows with a clashing number before
     * upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Holds the whole RevenueAccount serialized with CloudApiStore.json, stored as jsonb or plain
     * json depending on CloudApiStore.useJsonB.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<RevenueAccount>("document", CloudApiStore.json)
    else json<RevenueAccount>("document", CloudApiStore.json)

    override val primaryKey = PrimaryKey(RevenueAccountDao.id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // The same per-database mutex guards table creation and every write transaction below, so
        // concurrent syncs against one database do not interleave their writes.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(RevenueAccountDao)
            }
        }

        // A maximum revision of 0 marks an empty table and therefore an initial sync.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // Later syncs always request deleted accounts, so deactivations since the stored revision
        // arrive and remove rows; a first sync asks for them only when initializeWithDeleted is
        // set.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted

        if ((cloudRevision != null) && (cloudRevision == currentMaxRevision)) return //already up2date

        // return early before fetching results if the source database doesn't contain a corresponding table
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().map { it.substringAfterLast('.') } }.contains(
                tableName
            )
        ) {
            return
        }

        // if an alternative database is provided that is used as source, otherwise fetch from the cloud api
        val flow = if (sourceDb != null) getAll(
            includeDeleted = includeDeleted,
            db = sourceDb,
            revision = currentMaxRevision
        ).chunked(storeConfig.pageSize).asFlow().map {
            // Each chunk becomes a ResultList whose count fields are -1 and whose content is the
            // chunk itself, giving the progress tracker the same pair shape as API pages.
            it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
        }
        else revisionBasedAutoPaging {
            client.getRevenueAccounts().getRevenueAccounts {
                // The first request starts at the stored maximum revision; later requests use the
                // revision supplied by revisionBasedAutoPaging, which relies on the revision sort.
                revision = it ?: currentMaxRevision
                sort = "revision"
                this.includeDeleted = includeDeleted
                size = storeConfig.pageSize
            }
        }

        flow.collect { (result, resultList) ->
            val (upsert, remove) = result.partition { revenueAccount ->
                revenueAccount.active == true || storeConfig.keepDeleted
            }
            val removeIds = remove.mapNotNull { it.id }
            // Example: revisions 5, 9 and null give 9; an empty page, or one with only null or
            // zero revisions, gives null, so the stored revision is left unchanged.
            val newRevision = result.maxOfOrNull { it.revision ?: 0 }.takeUnless { it == 0L }
            mutex.withLock {
                transaction(db) {
                    if (removeIds.isNotEmpty()) {
                        RevenueAccountDao.deleteWhere {
                            RevenueAccountDao.id inList removeIds
                        }
                    }

                    if (upsert.isNotEmpty()) {
                        // Before the batch upsert, other rows with the same number but a different
                        // id are deleted. On an initial sync this is done only for accounts newer
                        // than cloudRevision: with cloudRevision 500, revision 600 is checked and
                        // revision 300 is not. A null revision counts as Long.MAX_VALUE and is
                        // always checked.
                        if (CloudApiStore.uniqueIndexOnNumber) upsert.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                            .forEach { revenueAccount ->
                                val uuid = revenueAccount.id
                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $revenueAccount")
                                val number =
                                    revenueAccount.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $revenueAccount")
                                RevenueAccountDao.deleteWhere {
                                    (RevenueAccountDao.number eq number) and (RevenueAccountDao.id neq uuid)
                                }
                            }

                        // Any null id, number, active flag or revision throws inside the
                        // transaction, which rolls back this page's deletions and revision update;
                        // pages committed earlier stay.
                        RevenueAccountDao.batchUpsert(upsert)
                        {
                            this[RevenueAccountDao.id] = it.id
                                ?: throw IllegalArgumentException("RevenueAccount cannot be saved, the id is null! $it")
                            this[RevenueAccountDao.number] =
                                it.number ?: throw IllegalArgumentException("RevenueAccount cannot be saved, the number is null! $it")
                            this[RevenueAccountDao.name] =
                                it.id.toString()
                            this[RevenueAccountDao.active] =
                                it.active ?: throw IllegalArgumentException("RevenueAccount cannot be saved, the active flag is null! $it")
                            this[RevenueAccountDao.revision] =
                                it.revision ?: throw IllegalArgumentException("RevenueAccount cannot be saved, the revision is null! $it")
                            this[RevenueAccountDao.document] = it
                        }
                    }

                    // The revision is written in the same transaction as the data, so the stored
                    // revision always matches the committed rows.
                    newRevision?.let { rev -> Revisions.updateRevision(rev, tableName, db) }
                }
            }
            // Progress is reported after the commit and outside the lock.
            storeConfig.progressTracker?.invoke(RevenueAccount::class, resultList, result)

        }
    }

    /**
     * Fetches one account by id and either upserts it or deletes its row, following the same keep
     * rule as update.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(RevenueAccountDao)
            }
        }
        // The network call happens between the two locked sections, so the mutex is not held while
        // waiting on the API.
        val revenueAccount = client.getRevenueAccounts().getRevenueAccount(id.toString())

        mutex.withLock {
            transaction(db) {
                // The record is kept while active, or always when keepDeleted is set.
                if (storeConfig.keepDeleted || revenueAccount.active == true) {
                    // The !! operators throw NullPointerException when the number, active flag or
                    // revision is missing, which aborts the transaction.
                    deleteOthersWithNumber(revenueAccount.number!!, id)
                    upsert(RevenueAccountDao.id) {
                        it[RevenueAccountDao.id] = id
                        it[RevenueAccountDao.number] = revenueAccount.number!!
                        it[RevenueAccountDao.name] = id.toString()
                        it[RevenueAccountDao.active] = revenueAccount.active!!
                        it[RevenueAccountDao.revision] = revenueAccount.revision!!
                        it[RevenueAccountDao.document] = revenueAccount
                    }
                } else RevenueAccountDao.deleteWhere { RevenueAccountDao.id eq id }
            }
        }
    }
}
