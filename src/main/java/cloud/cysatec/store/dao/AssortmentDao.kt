/*
 * Keeps a local SQL copy of assortment documents, filled either page by page from the cloud API,
 * ordered by revision, or from the same table in another database. `update` first creates the
 * table, then reads the highest stored revision to decide whether to sync and from where. For each
 * page it deletes rows for inactive documents, upserts the rest (indexed columns plus the whole
 * document) and records the page's highest revision. `updateById` refreshes one document the same
 * way. Every database write runs under the mutex that `CloudApiStore.getMutex(db)` returns for
 * that database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.assortments
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Assortment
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

internal object AssortmentDao : DocumentDao<Assortment>("assortment") {
    override val id = uuid("id")
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The whole `Assortment` is stored here, beside the indexed columns. JSONB or JSON is chosen
     * once, when the object is initialized.
     */
    override val document =
        if (CloudApiStore.useJsonB) {
            jsonb("document", CloudApiStore.json, Assortment.serializer())
        } else {
            json("document", CloudApiStore.json, Assortment.serializer())
        }

    override val primaryKey = PrimaryKey(id, *emptyArray())

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // Table creation takes the same mutex as the page writes, so it cannot interleave with
        // another writer on this database.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(AssortmentDao)
            }
        }
        // A maximum of 0 means nothing is stored yet. Once anything is stored, deleted documents
        // are always requested so that their removals reach this table. On a first sync they are
        // requested only if `initializeWithDeleted` is set.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
        // If the cloud revision equals the local maximum, nothing is newer, so the method returns
        // before fetching anything.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        } else if (sourceDb != null) {
            if (!transaction(sourceDb) {
                    // Only the part after the last '.' is compared, so a schema-qualified table
                    // name still matches. If the source has no such table, the method returns
                    // silently.
                    SchemaUtils.listTables().any { it.substringAfterLast('.') == AssortmentDao.tableName }
                }
            ) return
        }

        (if (sourceDb != null) {
            // Source rows are split into lists of `pageSize` and shaped like API pages. The count
            // is the chunk size, and the fields that are not known are -1.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
            }
        } else {
            revisionBasedAutoPaging {
                client.assortments.getAssortments {
                    // The first request starts at the local maximum. Later requests use the
                    // non-null revision that `revisionBasedAutoPaging` supplies.
                    this@getAssortments.revision = it ?: currentMaxRevision
                    sort = "revision"
                    this@getAssortments.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }).collect { (pageResults, page) ->
            val (new, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // This is null for an empty page or one whose revisions are all null or 0. In that
            // case the stored revision is left unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        AssortmentDao.deleteWhere(op = { AssortmentDao.id inList deletedIds })
                    }
                    if (new.isNotEmpty()) {
                        // remove other rows holding the same number to avoid a unique index conflict
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first sync, only items newer than `cloudRevision` get this
                            // cleanup. For example, with `cloudRevision` 500, an item at revision
                            // 300 is skipped, while an item with a null revision is always
                            // included.
                            new.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { item ->
                                val itemId =
                                    requireNotNull(item.id) { "Attendance cannot be saved, the id is null! $item" }
                                val number =
                                    requireNotNull(item.number) { "Attendance cannot be saved, the number is null! $item" }
                                AssortmentDao.deleteWhere(op = { (AssortmentDao.number eq number) and (AssortmentDao.id neq itemId) })
                            }
                        }
                        // Any `requireNotNull` failure throws and aborts the transaction for the
                        // whole page. A missing name falls back to the id string.
                        AssortmentDao.batchUpsert(
                            data = new,
                        ) {
                            this[AssortmentDao.id] =
                                requireNotNull(it.id) { "Assortment cannot be saved, the id is null! $it" }
                            this[AssortmentDao.number] =
                                requireNotNull(it.number) { "Assortment cannot be saved, the number is null! $it" }
                            this[AssortmentDao.name] =
                                requireNotNull(it.name ?: it.id?.toString()) { "Assortment cannot be saved, the name is null! $it" }
                            this[AssortmentDao.active] =
                                requireNotNull(it.active) { "Assortment cannot be saved, the active flag is null! $it" }
                            this[AssortmentDao.revision] =
                                requireNotNull(it.revision) { "Assortment cannot be saved, the revision is null! $it" }
                            this[AssortmentDao.document] = it
                        }
                    }
                    // The revision is saved in the same transaction as the rows, so the two always
                    // commit together.
                    if (maxRevision != null) Revisions.updateRevision(maxRevision, AssortmentDao.tableName, db)
                }
            }
            // The progress tracker runs after the lock is released.
            storeConfig.progressTracker?.invoke(Assortment::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(AssortmentDao)
            }
        }
        // The document is fetched outside the lock, so waiting on the network never blocks other
        // writers.
        val doc = client.assortments.getAssortment(id.toString())
        mutex.withLock {
            transaction(db) {
                // A document whose `active` flag is false or null is removed unless `keepDeleted`
                // is set.
                if (!storeConfig.keepDeleted && doc.active != true) {
                    AssortmentDao.deleteWhere(op = { AssortmentDao.id eq id })
                } else {
                    // If `number`, `active` or `revision` is null, `!!` throws and nothing is
                    // written.
                    deleteOthersWithNumber(doc.number!!, id)
                    AssortmentDao.upsert(AssortmentDao.id) {
                        it[AssortmentDao.id] = id
                        it[AssortmentDao.number] = doc.number!!
                        it[AssortmentDao.name] = doc.name ?: id.toString()
                        it[AssortmentDao.active] = doc.active!!
                        it[AssortmentDao.revision] = doc.revision!!
                        it[AssortmentDao.document] = doc
                    }
                }
            }
        }
    }
}
