/*
 * Mirrors external forms from the cloud API, or from another database that already holds this
 * table, into a local Exposed table keyed by id, with indexed number, name, active and revision
 * columns beside the whole form stored as JSON. update pages through records newer than the stored
 * maximum revision, deletes inactive ones unless deleted records are kept, upserts the rest and
 * records each page's highest revision through Revisions. updateById refreshes one form. Both
 * methods create the table first and do every write while holding the database's mutex from
 * CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getExternalForm
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ExternalForm
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.Flow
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

object ExternalFormDao : DocumentDao<ExternalForm>("external_form") {
    override val id = uuid("id")
    /**
     * The unique flag comes from store config, and when it is set, saves first remove other rows
     * that hold the same number under a different id.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is jsonb or json depending on config, and both encode and decode with the
     * same ExternalForm serializer.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb(
            "document",
            { CloudApiStore.json.encodeToString(ExternalForm.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ExternalForm.serializer(), it) }
        )
    } else {
        json(
            "document",
            { CloudApiStore.json.encodeToString(ExternalForm.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ExternalForm.serializer(), it) }
        )
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ExternalFormDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 is treated as an initial sync, and deleted records are then
        // requested only when initializeWithDeleted is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
        // A null cloudRevision never equals the stored maximum, so the sync always runs in that
        // case.
        if (cloudRevision == currentMaxRevision) {
            return
        }
        if (sourceDb != null) {
            val dbHasTable = transaction(sourceDb) {
                // Table names may come back schema-qualified, for example "public.external_form",
                // so only the part after the last dot is compared.
                SchemaUtils.listTables()
                    .any { it.substringAfterLast('.') == ExternalFormDao.tableName }
            }
            if (!dbHasTable) {
                return
            }
        }
        val flow: Flow<Pair<List<ExternalForm>, ResultList<ExternalForm>>> = if (sourceDb != null) {
            // Local rows are cut into pageSize lists and each list is wrapped in a ResultList
            // whose other fields are -1, empty or null, so both branches emit the same pair type.
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow().map { it to ResultList(-1, mapOf(), null, -1, it, it.size, -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                getExternalForm(client).getExternalForms {
                    // A non-null revision handed in by revisionBasedAutoPaging replaces the stored
                    // maximum as the starting point.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (pageResults, page) ->
            val (toSave, toDelete) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = toDelete.mapNotNull { it.id }
            // Null revisions count as 0, and a result of 0 or an empty page gives null, so the
            // stored revision is left as it is. For example, revisions 5, null and 7 give 7.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        deleteWhere { ExternalFormDao.id inList deleteIds }
                    }
                    if (toSave.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            toSave
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    val id = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                    // This removes rows that hold this number under another id, so
                                    // the unique number index does not reject the upsert below.
                                    deleteWhere { (ExternalFormDao.number eq number) and (ExternalFormDao.id neq id) }
                                }
                        }
                        batchUpsert(toSave) {
                            this[ExternalFormDao.id] = it.id ?: throw IllegalArgumentException("ExternalForm cannot be saved, the id is null! $it")
                            this[ExternalFormDao.number] = it.number ?: throw IllegalArgumentException("ExternalForm cannot be saved, the number is null! $it")
                            // A missing name falls back to the id's string form.
                            this[ExternalFormDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("ExternalForm cannot be saved, the name is null! $it")
                            this[ExternalFormDao.active] = it.active ?: throw IllegalArgumentException("ExternalForm cannot be saved, the active flag is null! $it")
                            this[ExternalFormDao.revision] = it.revision ?: throw IllegalArgumentException("ExternalForm cannot be saved, the revision is null! $it")
                            this[ExternalFormDao.document] = it
                        }
                    }
                    if (maxRevision != null) {
                        // The revision is written in the same transaction as the page, so a
                        // failure rolls back both and the page is fetched again on the next run.
                        Revisions.updateRevision(maxRevision, ExternalFormDao.tableName, db)
                    }
                }
            }
            // Progress is reported after the transaction commits and outside the lock.
            storeConfig.progressTracker?.invoke(ExternalForm::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ExternalFormDao)
            }
        }
        val result = getExternalForm(client).getExternalForm(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a result with no active flag counts as deleted.
                if (storeConfig.keepDeleted || result.active == true) {
                    // The !! operators here throw on a missing number, active flag or revision
                    // instead of raising the IllegalArgumentException used in update.
                    deleteOthersWithNumber(result.number!!, id)
                    upsert(ExternalFormDao.id) {
                        it[ExternalFormDao.id] = id
                        it[number] = result.number!!
                        it[name] = result.name ?: id.toString()
                        it[active] = result.active!!
                        it[revision] = result.revision!!
                        it[document] = result
                    }
                } else {
                    // An inactive form is removed locally unless keepDeleted is set, which matches
                    // the page sync.
                    deleteWhere { ExternalFormDao.id eq id }
                }
            }
        }
    }
}
