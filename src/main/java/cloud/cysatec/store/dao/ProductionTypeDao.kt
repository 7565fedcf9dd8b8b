/*
 * Keeps a local table of production types in step with the cloud API, storing key fields as
 * indexed columns and the whole record as JSON. update pulls changes page by page, from the API
 * sorted by revision or from another database's table of the same name, deletes records that are
 * not active unless deleted ones are kept, upserts the rest and records the highest revision seen.
 * updateById refreshes a single record the same way. Both create the table first and do every
 * write under the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.productionTypes
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ProductionType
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object ProductionTypeDao : DocumentDao<ProductionType>("production_type") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is also what
     * turns on the number-conflict deletes in update.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Stored as jsonb or plain json depending on CloudApiStore.useJsonB; both variants encode and
     * decode with the same serializer and Json instance.
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb("document",
            { CloudApiStore.json.encodeToString(ProductionType.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ProductionType.serializer(), it) })
        else json("document",
            { CloudApiStore.json.encodeToString(ProductionType.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ProductionType.serializer(), it) })

    override val primaryKey: Table.PrimaryKey
        get() = PrimaryKey(this.id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // One mutex per database: schema creation and each page's writes take it, while network
        // reads stay outside it.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@ProductionTypeDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A local max revision of 0 marks the first sync; it narrows the number-conflict deletes
        // below.
        val isNotInitialSync = currentMaxRevision != 0L
        // False only on a first sync with initializeWithDeleted off. Later syncs always ask for
        // deleted records so their removal can be applied locally.
        val includeDeleted = !(currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted)
        // Nothing to do when the local revision already equals the cloud's; a null cloudRevision
        // never matches.
        if (cloudRevision == currentMaxRevision) return
        if (sourceDb != null &&
            !transaction(sourceDb) {
                // Only the part after the last dot is compared, so schema-qualified table names
                // still match.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
        ) return
        val flow = sourceDb?.let {
            // Source rows are split into pageSize chunks, each paired with a ResultList built from
            // it, so the collector gets the same pair shape as API pages.
            getAll(includeDeleted, it, currentMaxRevision).chunked(storeConfig.pageSize).asFlow()
                .map { it to ResultList(-1, mapOf(), null, -1, it, it.size, -1) }
        } ?: revisionBasedAutoPaging {
            client.productionTypes.getProductionTypes {
                // The first request starts at the local max revision; later requests use the
                // revision handed in by revisionBasedAutoPaging.
                this.revision = it ?: currentMaxRevision
                this.sort = "revision"
                this.includeDeleted = includeDeleted
                this.size = storeConfig.pageSize
            }
        }
        flow.collect { (pageResults, page) ->
            val (saveSet, removeSet) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val removeIds = removeSet.mapNotNull { it.id }
            // Null revisions count as 0; an empty page or one with only zero revisions yields
            // null, so no revision is stored.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }
            mutex.withLock {
                // Deletes, upserts and the revision update for a page share one transaction.
                transaction(db) {
                    if (removeIds.isNotEmpty()) {
                        deleteWhere { id inList removeIds }
                    }
                    if (saveSet.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) { //resolve conflict on number constraint
                            // On the first sync only records newer than cloudRevision get this
                            // clearing: with cloudRevision 50, a record at revision 40 is skipped
                            // and one at 60 is not. A null revision always passes.
                            saveSet.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach {
                                    val id =
                                        it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val number =
                                        it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                    // Removes other rows holding this number so the upsert cannot
                                    // hit the unique index.
                                    deleteWhere {
                                        (this@ProductionTypeDao.number eq number) and
                                                (this@ProductionTypeDao.id neq id)
                                    }
                                }
                        }
                        // A null id, number, active or revision throws, aborting this page's
                        // transaction; a null name falls back to the id string.
                        batchUpsert(saveSet) { productionType ->
                            this[ProductionTypeDao.id] = productionType.id ?: throw IllegalArgumentException("ProductionType cannot be saved, the id is null! $productionType")
                            this[number] = productionType.number ?: throw IllegalArgumentException("ProductionType cannot be saved, the number is null! $productionType")
                            this[name] = (productionType.name ?: productionType.id?.toString()) ?: throw IllegalArgumentException("ProductionType cannot be saved, the name is null! $productionType")
                            this[active] = productionType.active ?: throw IllegalArgumentException("ProductionType cannot be saved, the active flag is null! $productionType")
                            this[revision] =
                                productionType.revision ?: throw IllegalArgumentException("ProductionType cannot be saved, the revision is null! $productionType")
                            this[document] = productionType
                        }
                    }
                    if (maxRevision != null) {
                        // The revision is saved only after the page's rows, within the same
                        // transaction.
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }
            // Runs after the page's lock is released, once per page.
            storeConfig.progressTracker?.invoke(
                ProductionType::class,
                page,
                pageResults
            )
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@ProductionTypeDao)
            }
        }
        // Fetched before taking the lock, so the request does not block other writers.
        val productionType = client.productionTypes.getProductionType(id.toString())
        mutex.withLock {
            transaction(db) {
                // Deleted locally when active is false or null, unless keepDeleted is set.
                if (!storeConfig.keepDeleted && productionType.active != true) {
                    deleteWhere { this.id eq id }
                } else {
                    // The !! assertions here and below throw if number, active or revision is
                    // null.
                    deleteOthersWithNumber(productionType.number!!, id)
                    // Upsert keyed on the id column, so an existing row is replaced in place.
                    upsert(this@ProductionTypeDao.id) {
                        it[this.id] = id
                        it[this.number] = productionType.number!!
                        it[this.name] = productionType.name ?: id.toString()
                        it[this.active] = productionType.active!!
                        it[this.revision] = productionType.revision!!
                        it[this.document] = productionType
                    }
                }
            }
        }
    }
}
