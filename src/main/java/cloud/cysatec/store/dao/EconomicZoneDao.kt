/*
 * Mirrors economic zones into a local Exposed table, keyed by UUID, with the full record stored as
 * JSON next to indexed number, name, active and revision columns. The update method pulls records
 * with a revision greater than or equal to the stored maximum, either from the cloud client or
 * from another database's table, and applies them page by page. updateById refreshes a single
 * record. Every schema creation and write runs inside the per-database mutex from CloudApiStore,
 * so table creation always comes before any read or write.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getEconomicZones
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.EconomicZone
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

object EconomicZoneDao : DocumentDao<EconomicZone>("economic_zone") {

    override val id: Column<UUID> = uuid("id")
    /**
     * Number is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why both
     * update paths remove other rows holding the same number before writing.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The column type is fixed when the object is initialised, so useJsonB must be set before
     * EconomicZoneDao is first touched.
     */
    override val document: Column<EconomicZone> = if (CloudApiStore.useJsonB)
        jsonb<EconomicZone>("document", CloudApiStore.json)
    else
        json<EconomicZone>("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?) {

        val mutex = CloudApiStore.getMutex(db)

        // Table creation is idempotent and runs under the mutex so it never interleaves with
        // another writer on the same database.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(EconomicZoneDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks the very first sync, which changes the number-clash filter
        // further down.
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted records are left out only on a first sync with initializeWithDeleted false; with
        // a stored maximum of 7 they are always requested so local rows can be removed.
        val includeDeleted =
            if (currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted) { false } else { true }

        // Equal revisions mean nothing changed since the last run; a null cloudRevision always
        // forces a fetch.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            // the revision is the same and we don't need to sync
            return
        }

        // Table names are compared without any schema prefix, so "public.economic_zone" matches
        // tableName.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) {
            // There is no table for economicZones.. so we can not update anything
            return
        }

        val resultsByPage =
            if (sourceDb != null)
                // Rows copied from another database are split into pageSize chunks, and each chunk
                // is paired with a ResultList whose count is the chunk size and whose size and
                // total are -1.
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize)
                    .asFlow()
                    .map { list ->
                        list to ResultList(-1, emptyMap(), size = -1, data = list, count = list.size, total = -1)
                    }
            else
                revisionBasedAutoPaging {
                    client.getEconomicZones().getEconomicZones {
                        // When no revision is handed in, the query starts from the stored maximum
                        // revision.
                        revision = it ?: currentMaxRevision
                        sort = "revision"
                        this.includeDeleted = includeDeleted
                        size = storeConfig.pageSize
                    }
                }
        resultsByPage
            .collect { (pageResults, page) ->
                val (toInsert, toDelete ) =
                    pageResults.partition { it.active == true || storeConfig.keepDeleted }
                val idsToDelete = toDelete.mapNotNull { it.id }
                // A page that is empty or has only revision 0 or null yields null, so the stored
                // revision stays unchanged.
                val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

                mutex.withLock {
                    transaction(db) {
                        if (idsToDelete.isNotEmpty()) {
                            // Deletes run before upserts in the same transaction, so a page is
                            // applied as a whole or not at all.
                            deleteWhere { id inList idsToDelete }
                        }
                        if (toInsert.isNotEmpty()) {
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                // On a first sync, only records whose revision is above
                                // cloudRevision are checked for number clashes; a null revision
                                // counts as Long.MAX_VALUE and is always checked.
                                toInsert.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
                                    val itemId = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                    val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                    // Removing a different id with the same number avoids breaking
                                    // the unique index during the upsert below.
                                    deleteWhere { (number eq itemNumber) and (id neq itemId) }
                                }
                            }
                            batchUpsert(
                                data = toInsert,
                                body = {
                                    set(EconomicZoneDao.id,
                                        requireNotNull(it.id) { "EconomicZone cannot be saved, the id is null! $it" })
                                    set(number,
                                        requireNotNull(it.number) { "EconomicZone cannot be saved, the number is null! $it" })
                                    set(
                                        name,
                                        requireNotNull(it.name ?: it.id?.toString()) { "EconomicZone cannot be saved, the name is null! $it" }
                                    )
                                    set(active, requireNotNull(it.active) { "EconomicZone cannot be saved, the active flag is null! $it" })
                                    set(revision, requireNotNull(it.revision) { "EconomicZone cannot be saved, the revision is null! $it" })
                                    set(document, it)
                                }
                            )
                        }
                        maxRevision?.let {
                            // The revision is saved in the same transaction as the data, so a
                            // failed page never advances it.
                            Revisions.updateRevision(maxRevision, tableName, db)
                        }
                    }
                }
                // Progress is reported after the page's transaction commits.
                storeConfig.progressTracker?.invoke(EconomicZone::class, page, pageResults)
            }
    }

    /**
     * Fetches one record by id and applies the same keep-or-delete rule as update, without
     * changing the stored revision.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {

        val mutex = CloudApiStore.getMutex(db)

        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(EconomicZoneDao)
            }
        }

        val economicZone = client.getEconomicZones().getEconomicZone(id.toString())

        mutex.withLock {
            transaction(db) {
                if (!storeConfig.keepDeleted && economicZone.active != true) {
                    deleteWhere { this@EconomicZoneDao.id eq id }
                } else {
                    // This call runs whether or not the unique index on number is enabled, and a
                    // null number throws here before anything is written.
                    deleteOthersWithNumber(economicZone.number!!, id)
                    // The upsert is keyed on id, so an existing row is overwritten in place.
                    upsert(
                        this@EconomicZoneDao.id,
                        body = {
                            it[this@EconomicZoneDao.id] = id
                            it[number] = economicZone.number!!
                            it[name] = economicZone.name ?: id.toString()
                            it[active] = economicZone.active!!
                            it[revision] = economicZone.revision!!
                            it[document] = economicZone
                        }
                    )
                }
            }
        }
    }
}
