/*
 * Mirrors discount levels from the cloud API, or from another local database, into a local table.
 * Each row is keyed by id, with number, name, active flag and revision as indexed columns and the
 * whole object stored as JSON. update pages through everything after the highest stored revision,
 * drops inactive entries unless deletions are kept, upserts the rest and records the page's top
 * revision. updateById refreshes one level. Both create the table first and do every write under
 * the per-database mutex inside a transaction.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getDiscountConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DiscountLevel
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

object DiscountLevelDao : DocumentDao<DiscountLevel>("discount_level") {
    override val id = uuid("id")
    /**
     * Whether the number index is unique follows the store-wide flag. When it is on, rows sharing
     * a number with a different id must be removed before writing.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed once, when the object is initialised, from CloudApiStore.useJsonB.
     * Both variants use the same Json instance and DiscountLevel serializer.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb("document", CloudApiStore.json, DiscountLevel.serializer())
    } else {
        json("document", CloudApiStore.json, DiscountLevel.serializer())
    }
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(DiscountLevelDao) } }

        // A stored maximum of 0 means the table is empty, and it also serves as the starting
        // revision for fetching.
        val currentMaxRevision = getMaxRevision(db)
        // This is the initial synchronisation when currentMaxRevision is 0L
        val isNotInitialSync = currentMaxRevision != 0L
        // On initial synchronisation we include deleted stuff only if storeConfig.initializeWithDeleted is true
        // If we are not in initial synchronisation we always include deleted stuff
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
        // With cloudRevision 120 and a stored maximum of 120 there is nothing new, so the method
        // returns. A null cloudRevision always proceeds.
        val cloudIsUpToDate = cloudRevision != null && cloudRevision == currentMaxRevision
        if (cloudIsUpToDate) return

        if (sourceDb != null) {
            val tables = transaction(sourceDb) {
                SchemaUtils.listTables()
            }
            // listTables may return schema-qualified names, so only the part after the last dot is
            // compared. A source database without this table ends the sync with nothing written.
            if (tables.none { it.substringAfterLast('.') == DiscountLevelDao.tableName }) return
        }

        val pageFlow = if (sourceDb != null) {
            DiscountLevelDao
                .getAll(includeDeleted = includeDeleted, db = sourceDb, revision = currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    // Local rows carry no paging metadata, so -1 fills those fields. The progress
                    // tracker still receives the same data-and-page pair as for remote pages.
                    it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                }
        } else {
            revisionBasedAutoPaging { lastRevision ->
                client.getDiscountConfigurations().getDiscountLevels {
                    // The first request has no lastRevision and starts from the stored maximum.
                    // Sorting by revision lets each later page continue after the last revision
                    // seen.
                    this.revision = lastRevision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        pageFlow
            .collect { (data, page) ->
                val (validDocuments, deletedDocuments) = data.partition { it.active == true || storeConfig.keepDeleted }
                val deletedIds = deletedDocuments.mapNotNull { it.id }
                // The maximum is taken over the whole page, deleted documents included. A page
                // whose revisions are all null or zero yields null and leaves the stored revision
                // untouched.
                val maxRevision = data.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
                mutex.withLock {
                    transaction(db) {
                        if (deletedIds.isNotEmpty()) {
                            DiscountLevelDao.deleteWhere { id inList deletedIds }
                        }
                        if (validDocuments.isNotEmpty()) {
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                validDocuments
                                    .filter {
                                        // During the initial sync, only documents newer than
                                        // cloudRevision are checked for number clashes. For
                                        // example, with cloudRevision 50 a revision-40 document is
                                        // skipped, while a null revision is always checked.
                                        isNotInitialSync || // We always need to fix outside the initial synchronisation
                                                (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                                    }
                                    .forEach {
                                        val itemId = it.id ?: throw IllegalArgumentException(
                                            "Attendance cannot be saved, the id is null! $it"
                                        )
                                        val itemNumber = it.number ?: throw IllegalArgumentException(
                                            "Attendance cannot be saved, the number is null! $it"
                                        )
                                        // This removes any row holding the same number under
                                        // another id, so the upsert below cannot collide on the
                                        // unique number index.
                                        DiscountLevelDao.deleteWhere {
                                            (number eq itemNumber) and
                                                    (id neq itemId)
                                        }
                                    }
                            }

                            // The upsert is keyed on the primary key id. A missing required field
                            // throws out of the transaction for the whole page.
                            DiscountLevelDao.batchUpsert(validDocuments) {
                                this[DiscountLevelDao.id] = it.id ?: throw IllegalArgumentException(
                                    "DiscountLevel cannot be saved, the id is null! $it"
                                )
                                this[number] = it.number ?: throw IllegalArgumentException(
                                    "DiscountLevel cannot be saved, the number is null! $it"
                                )
                                // A missing name falls back to the id's string form.
                                this[name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException(
                                    "DiscountLevel cannot be saved, the name is null! $it"
                                )
                                this[active] = it.active ?: throw IllegalArgumentException(
                                    "DiscountLevel cannot be saved, the active flag is null! $it"
                                )
                                this[revision] = it.revision ?: throw IllegalArgumentException(
                                    "DiscountLevel cannot be saved, the revision is null! $it"
                                )
                                this[document] = it
                            }
                        }
                        // The revision is written in the same transaction as the rows. A page that
                        // fails does not advance it, so the next run fetches those documents
                        // again.
                        maxRevision?.let { Revisions.updateRevision(it, DiscountLevelDao.tableName, db) }
                    }
                }

                // The tracker is invoked after the lock is released, once per page.
                storeConfig.progressTracker?.invoke(DiscountLevel::class, page, data)
            }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(DiscountLevelDao) } }
        // The single level is fetched directly by id, without any revision check.
        val discountLevel = client.getDiscountConfigurations().getDiscountLevel(id.toString())
        // Save item in current database
        mutex.withLock {
            transaction(db) {
                // A null active flag is treated like false here.
                if (!storeConfig.keepDeleted && discountLevel.active != true) {
                    DiscountLevelDao.deleteWhere { DiscountLevelDao.id eq id }
                } else {
                    // number, active and revision are asserted non-null, so a document missing
                    // them throws before anything is written. This call runs whether or not the
                    // number index is unique.
                    deleteOthersWithNumber(discountLevel.number!!, id)
                    DiscountLevelDao
                        .upsert(DiscountLevelDao.id) {
                            it[DiscountLevelDao.id] = id
                            it[number] = discountLevel.number!!
                            it[name] = discountLevel.name ?: id.toString()
                            it[active] = discountLevel.active!!
                            it[revision] = discountLevel.revision!!
                            it[document] = discountLevel
                        }
                }
            }
        }
    }
}
