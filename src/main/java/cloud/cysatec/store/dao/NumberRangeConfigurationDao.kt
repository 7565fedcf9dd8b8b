/*
 * Mirrors number range configurations into a local Exposed table keyed by id. Each row holds
 * searchable columns and the whole object as a JSON or JSONB document. The full sync in update
 * reads pages from another database's copy of this table or from the API by revision. For each
 * page it deletes inactive entries, upserts the rest and stores the page's highest revision, all
 * under the mutex from getMutex(db). updateById refreshes one entry the same way, and both methods
 * create the table first.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.numberRangeConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.NumberRangeConfiguration
import cloud.cysatec.model.ResultList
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

object NumberRangeConfigurationDao : DocumentDao<NumberRangeConfiguration>("number_range_configuration") {

    override val id = uuid("id")
    /**
     * Uniqueness of number is read from CloudApiStore.uniqueIndexOnNumber when the object is
     * initialized; update removes conflicting rows only when that same flag is set.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index(isUnique = false)
    override val active = bool("active").index(isUnique = false)
    override val revision = long("revision").index(isUnique = false)
    /**
     * The column type is fixed once: jsonb when useJsonB is set, otherwise json, and both
     * serialize the full NumberRangeConfiguration with CloudApiStore.json.
     */
    override val document: Column<NumberRangeConfiguration> =
        if (CloudApiStore.useJsonB) jsonb("document", CloudApiStore.json)
        else json("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    /**
     * A null cloudRevision never equals the stored Long, so the check below never returns early in
     * that case and the sync always runs.
     */
    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            // Table creation takes the same mutex as the page writes, so it cannot interleave with
            // another locked transaction on this database.
            transaction(db) { SchemaUtils.create(NumberRangeConfigurationDao) }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored max revision of zero marks a first sync, which narrows the number-conflict
        // cleanup further down.
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted entries are requested once any revision is stored; on a first sync they are
        // requested only when initializeWithDeleted is set.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        if (cloudRevision == currentMaxRevision) return
        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                // Listed table names may carry a schema prefix, so only the part after the last
                // dot is compared. A missing source table ends the sync with no changes.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!tableExists) return
        }
        val flow =
            if (sourceDb != null)
                // Each chunk of pageSize rows serves as its own page data, with count set to the
                // chunk size and the other counters set to -1.
                getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
            else
                revisionBasedAutoPaging { revision ->
                    client.numberRangeConfigurations.getNumberRangeConfigurations {
                        // The first request starts from the stored max revision, and later
                        // requests use the revision passed in by revisionBasedAutoPaging.
                        this.revision = revision ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                        this.size = storeConfig.pageSize
                    }
                }

        flow.collect { (pageResults, page) ->
            val (elementsToUpsert, elementsToDelete) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val idsToDelete = elementsToDelete.mapNotNull { it.id }
            // Null revisions count as 0, so an empty page or one whose revisions are all 0 gives
            // null and leaves the stored revision as it is.
            val highestRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (idsToDelete.isNotEmpty()) {
                        NumberRangeConfigurationDao.deleteWhere { NumberRangeConfigurationDao.id inList idsToDelete }
                    }
                    if (elementsToUpsert.isNotEmpty()) {
                        // remove rows holding the same number under another id, so the unique index on number is kept
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            elementsToUpsert
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    val id = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                    NumberRangeConfigurationDao.deleteWhere { (NumberRangeConfigurationDao.number eq number) and (NumberRangeConfigurationDao.id neq id) }
                                }
                        }
                        // A null id, number, active flag or revision throws here and rolls back
                        // the whole transaction, including this page's deletes. A missing name
                        // falls back to the id text.
                        NumberRangeConfigurationDao.batchUpsert(elementsToUpsert) {
                            this[NumberRangeConfigurationDao.id] = it.id ?: throw IllegalArgumentException("NumberRangeConfiguration cannot be saved, the id is null! $it")
                            this[NumberRangeConfigurationDao.number] = it.number ?: throw IllegalArgumentException("NumberRangeConfiguration cannot be saved, the number is null! $it")
                            this[NumberRangeConfigurationDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("NumberRangeConfiguration cannot be saved, the name is null! $it")
                            this[NumberRangeConfigurationDao.active] = it.active ?: throw IllegalArgumentException("NumberRangeConfiguration cannot be saved, the active flag is null! $it")
                            this[NumberRangeConfigurationDao.revision] = it.revision ?: throw IllegalArgumentException("NumberRangeConfiguration cannot be saved, the revision is null! $it")
                            this[NumberRangeConfigurationDao.document] = it
                        }
                    }
                    // The revision is stored in the same transaction as the rows, so it only moves
                    // forward when the page's writes commit.
                    if (highestRevision != null) Revisions.updateRevision(highestRevision, tableName, db)
                }
            }
            // The progress callback runs once per page, after the lock has been released.
            storeConfig.progressTracker?.invoke(NumberRangeConfiguration::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) { SchemaUtils.create(NumberRangeConfigurationDao) }
        }
        // The API call is made outside the mutex, so other writers are not blocked while waiting
        // for the network.
        val numberRangeConfiguration = client.numberRangeConfigurations.getNumberRangeConfiguration(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && numberRangeConfiguration.active != true) {
                    NumberRangeConfigurationDao.deleteWhere { NumberRangeConfigurationDao.id eq id }
                } else {
                    // A null number, active flag or revision throws NullPointerException inside
                    // the transaction, so nothing is written for this id.
                    deleteOthersWithNumber(numberRangeConfiguration.number!!, id)
                    NumberRangeConfigurationDao.upsert(NumberRangeConfigurationDao.id) {
                        it[NumberRangeConfigurationDao.id] = id
                        it[NumberRangeConfigurationDao.number] = numberRangeConfiguration.number!!
                        it[NumberRangeConfigurationDao.name] = numberRangeConfiguration.name ?: id.toString()
                        it[NumberRangeConfigurationDao.active] = numberRangeConfiguration.active!!
                        it[NumberRangeConfigurationDao.revision] = numberRangeConfiguration.revision!!
                        it[NumberRangeConfigurationDao.document] = numberRangeConfiguration
                    }
                }
            }
        }
    }

}
