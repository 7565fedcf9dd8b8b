/*
 * Mirrors ScoConfiguration records from the cloud API, or from a second database, into a local
 * table, and keeps a revision watermark so that later syncs fetch only newer changes. The table's
 * columns are built in the object's init block, and a global setting picks the document column's
 * JSON type. update pages through records in revision order, under a mutex obtained for the target
 * database. For each page it deletes inactive records, clears number clashes, upserts the
 * remaining records and stores the highest revision seen. updateById does the same for one record
 * fetched by id, and both methods create the table first, so either can run against an empty
 * database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getScoConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.ScoConfiguration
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

/**
 * Data Access Object storing `ScoConfiguration` documents in the `sco_configuration` table.
 *
 * The "document" column is stored as JSONB or JSON, depending on [CloudApiStore.useJsonB].
 */
object ScoConfigurationDao : DocumentDao<ScoConfiguration>("sco_configuration") {

    override val id: Column<UUID>
    override val number: Column<String>
    override val name: Column<String>
    override val active: Column<Boolean>
    override val revision: Column<Long>
    override val document: Column<ScoConfiguration>
    /**
     * The key is id alone, so an upsert of a record replaces that record's earlier row.
     */
    override val primaryKey: PrimaryKey get() = PrimaryKey(id)

    init {
        id = uuid("id")
        number =
            varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
        name = varchar("name", 255).index()
        active = bool("active").index()
        revision = long("revision").index()
        @Suppress("DuplicatedCode")
        document = if (CloudApiStore.useJsonB) jsonb<ScoConfiguration>(
            "document",
            CloudApiStore.json
        ) else json<ScoConfiguration>(
            "document",
            CloudApiStore.json
        )
    }


    @Suppress("DuplicatedCode")
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // Table creation holds the same database mutex as the writes, so concurrent syncs on one
        // database do not race to create the table.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ScoConfigurationDao)
            }
        }

        // Determine the current max revision in the database
        val currentMaxRevision = getMaxRevision(db)
        // A max revision of 0 means the table holds no synced rows yet, so this is the first sync.
        val isNotInitialSync = currentMaxRevision != 0L
        // On a first sync of an empty table, deleted records are skipped unless the config asks
        // for them.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // Example: if the cloud reports revision 120 and the local maximum is 120, nothing is
        // fetched.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            // Data is already in sync, nothing to do here
            return
        }

        // In case we are copying from a source db, check if the table exists.
        if (sourceDb != null && transaction(sourceDb) {
                // Table names are compared after the schema prefix is removed, so
                // "public.sco_configuration" matches.
                SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName }
            }) {
            // Nothing to do here.
            return
        }

        // Get the data according to a revision offset, optionally from an external source database
        // If no source database is given, the apiClient is used to acquire the data.
        val paging = if (sourceDb != null) {
            // Source rows are split into lists of pageSize and wrapped in a ResultList with -1 for
            // unknown totals, so the collector below receives the same pair shape as API pages.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize)
                .asFlow().map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                client.getScoConfigurations().getScoConfigurations {
                    // The first request starts at the local maximum, and later requests use the
                    // revision that the pager supplies.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        paging.collect { (unfilteredData, currentPage) ->
            val (data, deletedData) = unfilteredData.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deletedData.mapNotNull { it.id }
            // The maximum includes deleted records, so the watermark moves past records that were
            // removed. It is null when the page is empty or every revision is 0 or null, and the
            // stored revision then stays unchanged.
            val newRevision = unfilteredData.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                // Deletes, upserts and the revision update share one transaction, so the watermark
                // moves only together with the data.
                transaction(db) {
                    // Delete data when it should be deleted
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { id inList deletedIds }
                    }
                    // Remove rows holding the same number under another id, then upsert data by id
                    if (data.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first sync, only records newer than cloudRevision are checked
                            // for clashes. Example: with cloudRevision 120, a record at revision
                            // 50 is skipped. A null revision counts as Long.MAX_VALUE and is
                            // always checked.
                            data.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
                                val currentId = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                val currentNumber = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                deleteWhere { (number eq currentNumber) and (id neq currentId) }
                            }
                        }
                        // A null id, number, active flag or revision throws and rolls back the
                        // whole transaction, including this page's deletes. A missing name falls
                        // back to the id text.
                        batchUpsert(data = data) {
                            this[ScoConfigurationDao.id] = it.id ?: throw IllegalArgumentException("ScoConfiguration cannot be saved, the id is null! $it")
                            this[number] = it.number ?: throw IllegalArgumentException("ScoConfiguration cannot be saved, the number is null! $it")
                            this[name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("ScoConfiguration cannot be saved, the name is null! $it")
                            this[active] = it.active ?: throw IllegalArgumentException("ScoConfiguration cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision ?: throw IllegalArgumentException("ScoConfiguration cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }
                    if (newRevision != null) {
                        Revisions.updateRevision(newRevision, tableName, db)
                    }
                }
            }
            // The tracker runs after the lock is released and receives the unfiltered page,
            // deleted records included.
            storeConfig.progressTracker?.invoke(ScoConfiguration::class, currentPage, unfilteredData)
        }
    }

    @Suppress("DuplicatedCode")
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ScoConfigurationDao)
            }
        }

        // The network fetch runs outside the lock, so other writers to this database are not held
        // up.
        val newValue = with(client) {
            getScoConfigurations().getScoConfiguration(id.toString())
        }

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && newValue.active != true) {
                    deleteWhere { this.id eq id }
                } else {
                    // Unlike the page sync, this step runs whether or not uniqueIndexOnNumber is
                    // set.
                    deleteOthersWithNumber(newValue.number!!, id)
                    // A null number, active flag or revision raises NullPointerException through
                    // !!, and the transaction rolls back.
                    upsert(ScoConfigurationDao.id) {
                        it[this.id] = id
                        it[number] = newValue.number!!
                        it[name] = newValue.name ?: id.toString()
                        it[active] = newValue.active!!
                        it[revision] = newValue.revision!!
                        it[document] = newValue
                    }
                }
            }
        }
    }
}
