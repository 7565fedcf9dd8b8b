package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getInfoTexts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.InfoText
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/**
 * DAO object for managing InfoText metadata in a database.
 *
 * This object extends [DocumentDao] to provide specific table schema definitions
 * and update logic for [InfoText] documents. It ensures that revisions are tracked
 * and documents are synchronized from either the Cloud API or a source database.
 */
object InfoTextDao : DocumentDao<InfoText>("info_text") {

    /** The unique identifier of the InfoText. */
    override val id: Column<UUID> = uuid("id")

    /** The number of the InfoText. */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    /** The name column, filled with the id of the InfoText as a string. */
    override val name: Column<String> = varchar("name", 255).index()

    /** Indicates whether the InfoText is currently marked as active. */
    override val active: Column<Boolean> = bool("active").index()

    /** The revision of the InfoText. */
    override val revision: Column<Long> = long("revision").index()

    /** The complete serialized [InfoText] document stored as a JSON column. */
    override val document: Column<InfoText> = if (CloudApiStore.useJsonB) jsonb(
        "document",
        { CloudApiStore.json.encodeToString(InfoText.serializer(), it) },
        { CloudApiStore.json.decodeFromString(InfoText.serializer(), it) },
    ) else json(
        "document",
        { CloudApiStore.json.encodeToString(InfoText.serializer(), it) },
        { CloudApiStore.json.decodeFromString(InfoText.serializer(), it) }
    )

    /** Defines the primary key constraint for the table using the [id] column. */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    /**
     * Synchronizes InfoText records based on revisions or uses a source database as a cache.
     *
     * If [sourceDb] is provided, the database is treated as a read-only cache to populate
     * the local [db]. Otherwise, the function fetches InfoText updates from the Cloud API
     * starting from the current revision.
     *
     * @param client The Cloud API client used for fetching data.
     * @param storeConfig Configuration for the store, including batch processing and deletion logic.
     * @param db The destination database where the InfoText records are stored.
     * @param cloudRevision An optional target revision to sync to.
     * @param sourceDb An optional source database to use as a cache.
     */
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // Table creation runs under the per-database mutex so that concurrent updates to the same
        // database do not create the table at the same time, and so that getMaxRevision below
        // always finds the table.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(InfoTextDao)
            }
        }

        val maxRevision = getMaxRevision(db)
        // A max revision of 0 means no revision is stored yet, so this is the first sync.
        val isNotInitialSync = maxRevision != 0L
        // Later syncs always request deleted records so that deactivations reach the local copy;
        // the first sync requests them only when initializeWithDeleted is set.
        val includeDeleted = maxRevision > 0 || storeConfig.initializeWithDeleted
        // The local copy already holds the requested revision, so there is nothing to fetch.
        if (cloudRevision != null && cloudRevision == maxRevision) return

        // A source database without this table has nothing to copy. The name is compared after the
        // last '.' so that a schema prefix is ignored.
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any {
                    it.substringAfterLast('.') == InfoTextDao.tableName
                }
            }
        ) {
            return
        }

        val source = if (sourceDb != null) {
            // Cached rows have no server paging data, so the id, size and total are set to -1 and
            // page carries the chunk size.
            getAll(includeDeleted, sourceDb, maxRevision)
                .chunked(storeConfig.pageSize).asFlow()
                .map { chunk ->
                    chunk to ResultList(-1, emptyMap(), size = -1, data = chunk, count = chunk.size, total = -1)
                }
        } else {
            revisionBasedAutoPaging {
                client.getInfoTexts().getInfoTexts {
                    // The first page starts from the stored max revision; later pages continue
                    // from the revision passed in by the paging helper.
                    revision = it ?: maxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        source.collect { (data, dataPage) ->
            val (toSave, toDelete) = data.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = toDelete.mapNotNull { it.id }

            // An empty page, or one whose revisions are all null or 0, gives null and leaves the
            // stored revision unchanged.
            val nextMax = data.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        InfoTextDao.deleteWhere { InfoTextDao.id inList deleteIds }
                    }

                    if (toSave.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows that hold the same number under another id before upserting
                            toSave
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    val idNotNull = it.id
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val number =
                                        it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")

                                    // This clears the number from rows with another id so that the
                                    // upsert does not break the unique index.
                                    InfoTextDao.deleteWhere {
                                        (InfoTextDao.number eq number) and (InfoTextDao.id neq idNotNull)
                                    }
                                }
                        }

                        InfoTextDao.batchUpsert(toSave) {
                            this[InfoTextDao.id] =
                                it.id ?: throw IllegalArgumentException("InfoText cannot be saved, the id is null! $it")
                            this[InfoTextDao.number] =
                                it.number ?: throw IllegalArgumentException("InfoText cannot be saved, the number is null! $it")
                            // The name column always holds the id as a string.
                            this[InfoTextDao.name] = it.id.toString()
                            this[InfoTextDao.active] =
                                it.active ?: throw IllegalArgumentException("InfoText cannot be saved, the active flag is null! $it")
                            this[InfoTextDao.revision] =
                                it.revision ?: throw IllegalArgumentException("InfoText cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }

                    // The revision is stored in the same transaction as the rows, so it only
                    // advances when the page is committed.
                    nextMax?.let { Revisions.updateRevision(it, InfoTextDao.tableName, db) }
                }
            }

            // Progress is reported after the commit, outside the lock.
            storeConfig.progressTracker?.invoke(InfoText::class, dataPage, data)
        }
    }

    /**
     * Fetches a specific InfoText by its [id] from the Cloud API and upserts it into the database.
     *
     * If the InfoText is inactive and [CloudApiStore.StoreConfig.keepDeleted] is false,
     * the record will be removed from the database.
     *
     * @param client The Cloud API client used for fetching the InfoText.
     * @param storeConfig Configuration for the store.
     * @param db The destination database.
     * @param id The unique identifier of the InfoText to update.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)

        mutex.withLock {
            transaction(db) { SchemaUtils.create(InfoTextDao) }
        }

        // The network call is made outside the lock so that it does not block other writers to
        // this database.
        val item = client.getInfoTexts().getInfoText(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && item.active != true) {
                    InfoTextDao.deleteWhere { InfoTextDao.id eq id }
                } else {
                    deleteOthersWithNumber(item.number!!, id)
                    InfoTextDao.upsert(InfoTextDao.id) {
                        it[InfoTextDao.id] = id
                        it[number] = item.number!!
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
