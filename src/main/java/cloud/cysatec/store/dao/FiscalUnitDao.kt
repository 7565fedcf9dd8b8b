/*
 * Mirrors fiscal units from the cloud API, or from another database, into a local Exposed table
 * keyed by UUID, with the main fields as indexed columns and the whole object kept as a JSON
 * document. update requests pages sorted by revision, starting from the highest revision already
 * stored locally. For each page it deletes inactive units, upserts the rest and records the page's
 * highest revision through Revisions. updateById refreshes one unit by id. Both methods create the
 * table first and hold CloudApiStore's mutex for this database around each write transaction.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.fiscalUnits
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.FiscalUnit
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

object FiscalUnitDao : DocumentDao<FiscalUnit>("fiscal_unit") {

    override val id = uuid("id")
    /**
     * Whether number is unique depends on store configuration, which is why both sync paths remove
     * other rows holding the same number before writing.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The same serializer feeds either column type, so only the SQL storage type changes with
     * useJsonB.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb("document", { CloudApiStore.json.encodeToString(FiscalUnit.serializer(), it) }, { CloudApiStore.json.decodeFromString(FiscalUnit.serializer(), it) }) else json("document", { CloudApiStore.json.encodeToString(FiscalUnit.serializer(), it) }, { CloudApiStore.json.decodeFromString(FiscalUnit.serializer(), it) })

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(FiscalUnitDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // On the first sync (max revision 0), deleted units are requested only when
        // initializeWithDeleted is set; after that they are always requested so deletions reach
        // the local table.
        val includeDeleted = (currentMaxRevision > 0L) || storeConfig.initializeWithDeleted

        // Example: local max 120 and cloud revision 120 means nothing has changed, so nothing is
        // fetched; a null cloud revision never matches and always syncs.
        if (cloudRevision == currentMaxRevision) return

        if (
            sourceDb != null && !(transaction(sourceDb) {
                // Table names listed by the source may carry a schema prefix, so only the part
                // after the last dot is compared.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            })
        ) {
            // table does not exist in source
            return
        }

        val autoPaging = sourceDb?.let { sourceDb ->
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    // Source-database chunks are wrapped in a ResultList built from the chunk and
                    // its size, with -1 in the other numeric fields, so both paths yield the same
                    // (items, page) pairs.
                    it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
                }
        } ?: revisionBasedAutoPaging { revision ->
            client.fiscalUnits.getFiscalUnits {
                // Until the paging helper supplies a revision, the query starts from the local max
                // revision.
                this.revision = revision ?: currentMaxRevision
                sort = "revision"
                this.includeDeleted = includeDeleted
                size = storeConfig.pageSize
            }
        }
        autoPaging.collect { (pageResults, page) ->
            val (activeResult, deletedResult) = pageResults.partition { it.active == true || storeConfig.keepDeleted }

            mutex.withLock {
                transaction(db) {
                    // ALREADY DELETE HERE

                    val deleted = deletedResult.mapNotNull { it.id }

                    if (deleted.isNotEmpty()) {
                        FiscalUnitDao.deleteWhere {
                            this@deleteWhere.id.inList(deleted)
                        }
                    }

                    if (activeResult.isNotEmpty()) {
                    // FIRST DELETE OLD ONES (We have to do this here to avoid unique index problems on number)
                    if (CloudApiStore.uniqueIndexOnNumber) {
                        activeResult
                            .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                            .forEach {
                                val id = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                val number = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                FiscalUnitDao.deleteWhere {
                                    (this@deleteWhere.number eq number) and (this@deleteWhere.id neq id)
                                }
                            }
                    }

                    FiscalUnitDao.batchUpsert(activeResult) {
                        this[FiscalUnitDao.id] =
                            requireNotNull(it.id) { "FiscalUnit cannot be saved, the id is null! $it" }
                        this[FiscalUnitDao.number] =
                            requireNotNull(it.number) { "FiscalUnit cannot be saved, the number is null! $it" }
                        this[FiscalUnitDao.name] =
                            requireNotNull(it.name ?: it.id?.toString()) { "FiscalUnit cannot be saved, the name is null! $it" }
                        this[FiscalUnitDao.active] =
                            requireNotNull(it.active) { "FiscalUnit cannot be saved, the active flag is null! $it" }
                        this[FiscalUnitDao.revision] =
                            requireNotNull(it.revision) { "FiscalUnit cannot be saved, the revision is null! $it" }
                        this[FiscalUnitDao.document] = it
                    }
                }
                    // Example: revisions 7, 9 and null give 9; a page whose revisions are all null
                    // or 0 yields null, and no revision is recorded. Deleted units also count, so
                    // a page with only deletions still advances the revision.
                    val lastRevision = pageResults.maxOfOrNull { it.revision ?: 0 }.takeIf { it != 0L }
                    if (lastRevision != null) {
                        Revisions.updateRevision(lastRevision, tableName, db)
                    }
                }
            }
            // The tracker runs after the lock is released, once per page, with the full page
            // including deleted units.
            storeConfig.progressTracker?.invoke(FiscalUnit::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(FiscalUnitDao)
            }
        }

        val fiscalUnit = client.fiscalUnits.getFiscalUnit(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (storeConfig.keepDeleted || fiscalUnit.active == true) {
                    // This runs before the upsert so that, with a unique number index, another id
                    // holding this number does not make the insert fail.
                    deleteOthersWithNumber(fiscalUnit.number!!, id)
                    FiscalUnitDao.upsert(FiscalUnitDao.id) {
                        it[FiscalUnitDao.id] = id
                        it[FiscalUnitDao.number] = fiscalUnit.number!!
                        it[FiscalUnitDao.name] = fiscalUnit.name ?: id.toString()
                        it[FiscalUnitDao.active] = fiscalUnit.active!!
                        it[FiscalUnitDao.revision] = fiscalUnit.revision!!
                        it[FiscalUnitDao.document] = fiscalUnit
                    }
                } else {
                    // Inactive units are removed locally instead of stored.
                    FiscalUnitDao.deleteWhere {
                        FiscalUnitDao.id eq id
                    }
                }
            }
        }
    }

}
