/*
 * Mirrors data exchange configurations into a local Exposed table, copying them either from the
 * cloud API or from the same table in another database. update creates the table if needed and
 * reads the highest stored revision. It then pages through records from that revision on, deletes
 * inactive ones unless keepDeleted is set, upserts the rest and records each page's highest
 * revision in Revisions. updateById refreshes one record with the same delete-or-upsert rule. Both
 * methods hold the per-database mutex from CloudApiStore around every write transaction.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.dataExchangeConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DataExchangeConfiguration
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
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
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object DataExchangeConfigurationDao: DocumentDao<DataExchangeConfiguration>("data_exchange_configuration") {
    override val id = uuid("id")
    /**
     * Uniqueness depends on CloudApiStore.uniqueIndexOnNumber, but both writers fill this column
     * with the id string, so values are distinct per row anyway.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The JSON or JSONB column type is picked once, when the object is first initialized, so the
     * flag must already be set by then.
     */
    override val document: Column<DataExchangeConfiguration> = if(CloudApiStore.useJsonB) jsonb<DataExchangeConfiguration>("document", CloudApiStore.json)
                            else json<DataExchangeConfiguration>("document", CloudApiStore.json)

    /**
     * Only this table has the type column; both writers copy it from the document and throw if it
     * is null.
     */
    val type = varchar("type", 255).index()

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        // Table creation runs under the lock so concurrent updates of the same database do not
        // both try to create it.
        mutex.withLock { transaction(db) { SchemaUtils.create(DataExchangeConfigurationDao) } }

        val currentMaxRevision = getMaxRevision(db)
        // Once the store holds any revision, deletions must be fetched so that removed records get
        // purged. For example, at max revision 0 with initializeWithDeleted false, only active
        // records are requested.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // A null cloudRevision never matches, so the sync always proceeds when the cloud revision
        // is unknown.
        if(cloudRevision == currentMaxRevision)
            return
        // Without the table in the source database there is nothing to copy from it
        val isSourceDbTableAvailable = sourceDb?.let { transaction(it) { SchemaUtils.listTables().any { listedTableName -> listedTableName.substringAfterLast('.') == this@DataExchangeConfigurationDao.tableName } } } != false
        if(!isSourceDbTableAvailable)
            return

        // The source path loads every matching row into memory and splits it into pageSize chunks.
        // Each chunk gets a ResultList with count set to the chunk size and page, size and total
        // set to -1.
        val autoPagingFlow = if(sourceDb != null) getAll(includeDeleted, sourceDb, currentMaxRevision)
                                    .chunked(storeConfig.pageSize).asFlow()
                                    .map {it to ResultList(-1, mapOf(), size = -1, data = it, count = it.size, total = -1) }
                                        else revisionBasedAutoPaging { revision ->
                                             client.dataExchangeConfigurations.getDataExchangeConfigurations {
                                                 // When the paging helper passes no revision, the
                                                 // stored max revision is used; sorting by revision
                                                 // lets the pages advance in order.
                                                 this.revision = revision ?: currentMaxRevision
                                                 this.sort = "revision"
                                                 this.includeDeleted = includeDeleted
                                                 this.size = storeConfig.pageSize
                                             }
                                        }

        autoPagingFlow.collect { (pageResults, page) ->
            val (activeDataExchangeConfigurations, deletedDataExchangeConfigurations) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedDataExchangeConfigurationIds = deletedDataExchangeConfigurations.mapNotNull { it.id }
            // Null revisions count as 0, so revisions [5, null, 7] give 7. An empty page or an
            // all-zero maximum gives null, and then the stored revision is left as it is.
            val maxRevision = pageResults.maxOfOrNull{ it.revision ?: 0L }.takeIf { it != 0L }
            mutex.withLock {
                // Deletes, upserts and the revision bump share one transaction, so the stored
                // revision never moves past rows that failed to save.
                transaction(db) {
                    if (deletedDataExchangeConfigurationIds.isNotEmpty()) {
                        deleteWhere { id inList deletedDataExchangeConfigurationIds }
                    }
                    if (activeDataExchangeConfigurations.isNotEmpty()) {
                        batchUpsert(activeDataExchangeConfigurations) {
                            // A null id, active flag, revision or type throws inside the
                            // transaction, which rolls back the whole page and stops the collect.
                            this[DataExchangeConfigurationDao.id] =
                                it.id ?: throw IllegalArgumentException("DataExchangeConfiguration cannot be saved, the id is null! $it")
                            // The number and name columns both hold the id string.
                            this[number] = it.id.toString()
                            this[name] = it.id.toString()
                            this[active] =
                                it.active ?: throw IllegalArgumentException("DataExchangeConfiguration cannot be saved, the active flag is null! $it")
                            this[revision] =
                                it.revision ?: throw IllegalArgumentException("DataExchangeConfiguration cannot be saved, the revision is null! $it")
                            this[document] = it
                            this[DataExchangeConfigurationDao.type] =
                                (it.type ?: throw IllegalArgumentException("DataExchangeConfiguration cannot be saved, the type is null! $it"))
                        }
                    }
                    if (maxRevision != null) {
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }
            // Progress is reported only after the page's transaction has finished, and outside the
            // lock.
            storeConfig.progressTracker?.invoke(DataExchangeConfiguration::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(DataExchangeConfigurationDao) } }

        // The record is fetched before taking the lock, so the network call does not block other
        // writers on this database.
        val configuration = client.dataExchangeConfigurations.getDataExchangeConfiguration(id.toString())

        mutex.withLock {
            transaction(db) {
                // An inactive configuration is deleted unless keepDeleted is set; otherwise it is
                // upserted by id, and a null active flag, revision or type throws.
                if (!storeConfig.keepDeleted && configuration.active != true) {
                    deleteWhere { DataExchangeConfigurationDao.id eq id }
                } else {
                    upsert(DataExchangeConfigurationDao.id) {
                        it[DataExchangeConfigurationDao.id] = id
                        it[number] = id.toString()
                        it[name] = id.toString()
                        it[active] = configuration.active!!
                        it[revision] = configuration.revision!!
                        it[document] = configuration
                        it[type] = configuration.type!!
                    }
                }
            }
        }
    }
}
