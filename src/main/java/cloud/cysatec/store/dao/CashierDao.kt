/*
 * CashierDao keeps a local table of cashiers with indexed number, name, active and revision
 * columns and the whole cashier stored as JSON. update reads cashiers newer than the highest
 * stored revision, either page by page from the cloud client or in chunks from another database.
 * For each page it removes inactive cashiers, upserts the rest and records the page's highest
 * revision. updateById refreshes one cashier by id. Both methods create the table first, and all
 * their writes run under the mutex that CloudApiStore.getMutex gives for the target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCashiers
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Cashier
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlin.sequences.chunked
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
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

object CashierDao: DocumentDao<Cashier>("cashier") {
    override val id = uuid("id")
    /**
     * Number is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why update
     * clears rows with the same number but another id before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is picked once, when the object is first initialized, and both variants use
     * the same CloudApiStore.json serializer.
     */
    override val document = if (CloudApiStore.useJsonB)
        jsonb<Cashier>("document",  {CloudApiStore.json.encodeToString(it)}, { CloudApiStore.json.decodeFromString(it) })
    else json<Cashier>("document",  {CloudApiStore.json.encodeToString(it)}, { CloudApiStore.json.decodeFromString(it) })

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(this@CashierDao) } }

        val maxRevision = getMaxRevision(db)
        val isNotInitialSync = maxRevision != 0L
        // A max revision of 0 marks the first sync, where deleted cashiers are fetched only if
        // initializeWithDeleted is set; later syncs always include them so deactivations reach
        // stored rows.
        val includeDeleted = maxRevision > 0L || storeConfig.initializeWithDeleted

        // Matching revisions mean there is nothing new, so no paging happens.
        if (cloudRevision != null && cloudRevision == maxRevision) {
            return
        }

        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                // Table names may carry a schema prefix, so only the part after the last dot is
                // compared.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!tableExists) {
                return
            }
        }

        // In the source-database path each chunk is paired with a ResultList whose count is the
        // chunk size, so the progress tracker gets the same shape as in the cloud path.
        val resultSequence = if (sourceDb == null)
                revisionBasedAutoPaging {
                    client.getCashiers().getCashiers {
                        // The first page has no previous revision and starts from the stored
                        // maxRevision.
                        revision = it ?: maxRevision
                        sort = "revision"
                        this.includeDeleted = includeDeleted
                        this.size = storeConfig.pageSize
                    }
                }
            else getAll(includeDeleted, sourceDb, maxRevision).chunked(storeConfig.pageSize).asFlow().map { Pair(it, ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)) }

        resultSequence.collect { (objectList, resultList) ->
                val (upserts, deleted) = objectList.partition {  it.active == true || storeConfig.keepDeleted }

                // Null revisions count as 0; if every revision is 0 or null, maxRev is null and
                // the stored revision stays unchanged.
                val maxRev = objectList.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }

                mutex.withLock {
                    // Deletes, upserts and the revision update share one transaction, so a failing
                    // requireNotNull rolls back the whole page.
                    transaction(db) {
                        // Perform deletes
                        deleted.mapNotNull { it.id }.takeIf { it.isNotEmpty() }?.let { allIds ->
                            deleteWhere { id inList allIds }
                        }

                        // Perform upserts
                        upserts.takeIf { it.isNotEmpty() }?.let {
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                upserts.filter {
                                    // During the first sync with cloudRevision 50, a cashier at
                                    // revision 40 is skipped here and one at 60 is processed.
                                    isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) // Either doesn't have a revision or has greater revision than current cloudRevision.
                                }.forEach { item ->
                                    val id = requireNotNull(item.id) { "Attendance cannot be saved, the id is null! $item" }
                                    val number = requireNotNull(item.number) { "Attendance cannot be saved, the number is null! $item" }

                                    // Without this delete, upserting a new id with an existing
                                    // number would break the unique index.
                                    deleteWhere {
                                        (CashierDao.number eq number) and (CashierDao.id neq id)
                                    }
                                }
                            }

                            batchUpsert(
                                upserts
                            ) {
                                val uniqueId = requireNotNull(it.id) { "Cashier cannot be saved, the id is null! $it" }
                                this[CashierDao.id] = uniqueId
                                this[number] = requireNotNull(it.number) { "Cashier cannot be saved, the number is null! $it" }
                                // The name column holds the id as text, not a field of the
                                // cashier.
                                this[name] = uniqueId.toString()
                                this[CashierDao.active] = requireNotNull(it.active) { "Cashier cannot be saved, the active flag is null! $it" }
                                this[revision] = requireNotNull(it.revision) { "Cashier cannot be saved, the revision is null! $it" }
                                this[document] = it
                            }

                        }

                        // Update the last revision
                        maxRev?.let { Revisions.updateRevision(it, tableName, db) }
                    }
                }
                // Progress is reported after the transaction commits and outside the lock.
                storeConfig.progressTracker?.invoke(Cashier::class, resultList, objectList)
        }

    }

    /**
     * Fetches one cashier from the cloud and writes it directly, without touching the stored
     * revision.
     */
    override suspend fun updateById(
        client:CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(this@CashierDao) } }

        val cashier = client.getCashiers().getCashier(id.toString())
        mutex.withLock {
            transaction(db) {
                // A null active flag also counts as inactive here.
                if (!storeConfig.keepDeleted && cashier.active != true) {
                    deleteWhere { CashierDao.id eq id }
                } else {
                    // Unlike update, this runs whatever uniqueIndexOnNumber is set to, and a null
                    // number throws a NullPointerException before anything is written.
                    deleteOthersWithNumber(cashier.number!!, id)
                    upsert( CashierDao.id ) {
                        it[CashierDao.id] = id
                        it[number] = cashier.number!!
                        it[name] = id.toString()
                        it[active] = cashier.active!!
                        it[revision] = cashier.revision!!
                        it[document] = cashier
                    }
                }
            }
        }
    }
}
