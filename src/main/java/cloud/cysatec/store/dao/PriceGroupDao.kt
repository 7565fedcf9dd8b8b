/*
 * Mirrors price groups from the cloud API, or from another database's table of the same name, into
 * a local Exposed table holding key columns plus the full object as JSON. update pulls pages
 * ordered by revision, deletes inactive rows, upserts the rest and records each page's highest
 * revision. updateById refreshes one group the same way. Both methods first create the table and
 * then do every write under the per-database mutex from CloudApiStore.getMutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getPriceGroups
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PriceGroup
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.Flow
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
import java.util.UUID

/**
 * Dao object representing a PriceGroup.
 */
object PriceGroupDao : DocumentDao<PriceGroup>(tableName = "price_group") {

    override val id: Column<UUID> = uuid("id")

    override val number: Column<String> = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name: Column<String> = varchar("name", 255)
        .index(isUnique = false)

    override val active: Column<Boolean> = bool("active")
        .index(isUnique = false)

    override val revision: Column<Long> = long("revision")
        .index(isUnique = false)

    /**
     * The JSON or JSONB column type is chosen once, when the object initializes; both encode and
     * decode with CloudApiStore.json.
     */
    override val document: Column<PriceGroup> = if (CloudApiStore.useJsonB) {
        jsonb(
            "document",
            { CloudApiStore.json.encodeToString(PriceGroup.serializer(), it) },
            { CloudApiStore.json.decodeFromString(PriceGroup.serializer(), it) }
        )
    } else {
        json(
            "document",
            { CloudApiStore.json.encodeToString(PriceGroup.serializer(), it) },
            { CloudApiStore.json.decodeFromString(PriceGroup.serializer(), it) }
        )
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PriceGroupDao, inBatch = false)
            }
        }
        // A result of 0 marks an empty table, so the run counts as the initial sync.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted groups are requested after the first sync, or on the first sync only if
        // initializeWithDeleted is set; with max revision 0 and the flag off, includeDeleted is
        // false.
        val withDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted

        // Equal revisions mean nothing new, so nothing is fetched; a null cloudRevision never
        // matches a long and always syncs.
        if (cloudRevision != currentMaxRevision) {
            // The table name is compared after the last dot, so a schema-qualified name such as
            // one ending in ".price_group" still matches.
            if (sourceDb == null || transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName} }) {
                // Source-database rows are cut into pageSize chunks and wrapped in a ResultList
                // carrying the chunk and its size, with -1, an empty map and null in the other
                // fields.
                val flow: Flow<Pair<List<PriceGroup>, ResultList<PriceGroup>>> = sourceDb?.let { sourceDatabase ->
                    getAll(withDeleted, sourceDatabase, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                        Pair(it, ResultList(-1, mapOf(), null, -1, it, it.size, -1))
                    }
                } ?: revisionBasedAutoPaging { lastRevision ->
                    client.getPriceGroups().getPriceGroups {
                        // The first request starts at the local max revision; later requests use
                        // lastRevision whenever the paging helper supplies one.
                        this.revision = lastRevision ?: currentMaxRevision; sort="revision"; this.includeDeleted = withDeleted; size = storeConfig.pageSize
                    }
                }

                // Each page is split into rows to keep (active is true, or keepDeleted is set) and
                // rows to delete.
                flow.collect { (pageResults, page) ->
                    val (save, delete) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
                    val deleteIds = delete.mapNotNull { priceGroup -> priceGroup.id }
                    // Null revisions count as 0, and a maximum of 0 becomes null so the stored
                    // revision is left alone: revisions 5, null, 7 give 7.
                    val maxRevisionOfPage = pageResults.maxOfOrNull { priceGroup -> priceGroup.revision ?: 0L }?.takeIf { it != 0L }

                    // The page is already fetched, so the lock covers only the database writes.
                    mutex.withLock {
                        transaction(db) {
                            if (deleteIds.isNotEmpty()) {
                                deleteWhere {
                                    PriceGroupDao.id inList deleteIds
                                }
                            }
                            if (save.isNotEmpty()) {
                                // Other rows with the same number are deleted first, so the upsert
                                // does not clash with the unique number index.
                                if (CloudApiStore.uniqueIndexOnNumber) {
                                    // On the initial sync only entries newer than the cloud revision are checked
                                    val filteredSaves = save.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                    // With cloudRevision 100 on the initial sync, an entry at
                                    // revision 80 is skipped, while one with a null revision
                                    // counts as Long.MAX_VALUE and is checked.
                                    filteredSaves.forEach {
                                        val itemId = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                        val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                        deleteWhere { (PriceGroupDao.number eq itemNumber) and (PriceGroupDao.id neq itemId) }
                                    }
                                }
                                // A missing id, number, active flag or revision throws
                                // IllegalArgumentException, which ends the transaction for the
                                // whole page.
                                PriceGroupDao.batchUpsert(save) {
                                    this[PriceGroupDao.id] = requireNotNull(it.id) { "PriceGroup cannot be saved, the id is null! $it" }
                                    this[PriceGroupDao.number] = requireNotNull(it.number) { "PriceGroup cannot be saved, the number is null! $it" }
                                    // A missing name falls back to the id text.
                                    this[PriceGroupDao.name] = it.name ?: it.id?.toString()
                                        ?: throw IllegalArgumentException("PriceGroup cannot be saved, the name is null! $it")
                                    this[PriceGroupDao.active] = requireNotNull(it.active) { "PriceGroup cannot be saved, the active flag is null! $it" }
                                    this[PriceGroupDao.revision] = requireNotNull(it.revision) { "PriceGroup cannot be saved, the revision is null! $it" }
                                    this[PriceGroupDao.document] = it
                                }
                            }
                            // The revision is written in the same transaction as the rows, so both
                            // commit together or neither does.
                            if(maxRevisionOfPage != null) {
                                Revisions.updateRevision(maxRevisionOfPage, tableName, db)
                            }
                        }
                    }
                    // The tracker runs after the lock is released and gets the page and its items.
                    storeConfig.progressTracker?.let { tracker -> tracker(PriceGroup::class, page, pageResults) }
                }
            }
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PriceGroupDao, inBatch = false)
            }
        }
        // The fetch happens outside the lock, so a slow request does not block other writers.
        val priceGroup = client.getPriceGroups().getPriceGroup(id.toString())
        mutex.withLock {
            transaction(db) {
                // Removes the row when active is not true, as the page sync does.
                if(!storeConfig.keepDeleted && priceGroup.active != true) {
                    deleteWhere { PriceGroupDao.id eq  id }
                } else {
                    // A null number or active flag throws NullPointerException here or in the
                    // upsert below.
                    deleteOthersWithNumber(priceGroup.number!!, id)
                    // The upsert is keyed on the id column, so an existing row with this id is
                    // overwritten.
                    upsert(PriceGroupDao.id) {
                        it[PriceGroupDao.id] = id
                        it[number] = priceGroup.number!!
                        it[name] = priceGroup.name ?: id.toString()
                        it[active] = priceGroup.active!!
                        it[revision] = priceGroup.revision!!
                        it[document] = priceGroup
                    }
                }
            }
        }
    }

}
