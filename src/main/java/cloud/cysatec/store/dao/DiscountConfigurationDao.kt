/*
 * Mirrors discount configurations into a local Exposed table, either from the cloud API through
 * revision-based paging or from the same table in another database. A sync first creates the table
 * under the target database's mutex, then reads the highest stored revision to choose where to
 * resume and whether deleted records are requested. Each page is split into rows to store and rows
 * to remove. Both groups are written in one locked transaction together with the page's highest
 * revision in Revisions. updateById applies the same store-or-remove rule to a single record
 * fetched by id.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getDiscountConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DiscountConfiguration
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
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

object DiscountConfigurationDao : DocumentDao<DiscountConfiguration>("discount_configuration") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why both
     * write paths clear rows holding the same number under a different id before upserting.
     */
    override val number = varchar("number", length = 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", length = 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed once, when the object initializes, from CloudApiStore.useJsonB, and
     * both variants serialize with CloudApiStore.json.
     */
    override val document: Column<DiscountConfiguration> = if (CloudApiStore.useJsonB) {
        jsonb<DiscountConfiguration>("document", CloudApiStore.json)
    } else {
        json<DiscountConfiguration>("document", CloudApiStore.json)
    }

    /**
     * batchUpsert and upsert resolve conflicts on this key, so a record seen again replaces its
     * earlier row.
     */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // Creating the table before getMaxRevision ensures the revision read and the later writes
        // find an existing table.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DiscountConfigurationDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 means an initial sync: deleted records are then fetched only if
        // initializeWithDeleted is set. Any positive maximum always fetches them, so deactivations
        // after the first sync reach the delete step.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted

        // A null cloudRevision never matches, so the sync proceeds.
        if (cloudRevision == currentMaxRevision) {
            return
        }

        // Only the part after the last dot is compared, so a schema-qualified table name still
        // matches; a source without the table ends the sync with nothing written.
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables()
                    .any { it.substringAfterLast('.') == tableName }
            }) {
            return
        }

        // From the API, the paging lambda's argument, or currentMaxRevision when it is null, sets
        // the starting revision, and results are sorted by revision. From a source database, rows
        // newer than the stored maximum are cut into pageSize chunks, each wrapped in a ResultList
        // holding the chunk and its size with -1 in the other count fields.
        val flow: Flow<Pair<List<DiscountConfiguration>, ResultList<DiscountConfiguration>>> = when (sourceDb) {
            null -> revisionBasedAutoPaging {
                client.getDiscountConfigurations().getDiscountConfigurations {
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
            else -> getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList<DiscountConfiguration>(-1, emptyMap(), null, -1, it, it.size, -1) }
        }

        // Records whose active flag is false or null go to the delete list unless keepDeleted is
        // set, e.g. active true, false, null gives one upsert and two deletes.
        flow.collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Zero and null revisions are ignored; if every record has one, maxRevision is null
            // and the stored revision stays unchanged for this page.
            val maxRevision = pageResults.map { it.revision ?: 0L }.maxOrNull()?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { DiscountConfigurationDao.id inList deletedIds }
                    }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows holding the same number under another id so the unique index holds
                            list
                                .filter {
                                    // On an initial sync, only records newer than cloudRevision
                                    // are checked, with a null revision always checked: for
                                    // cloudRevision 500, a record at revision 400 is skipped and
                                    // one at 600 is checked.
                                    isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                                }
                                .forEach { discountConfiguration ->
                                    val id =
                                        requireNotNull(discountConfiguration.id) {
                                            "DiscountConfiguration cannot be saved, the id is null! $discountConfiguration"
                                        }
                                    val number =
                                        requireNotNull(discountConfiguration.number) {
                                            "DiscountConfiguration cannot be saved, the number is null! $discountConfiguration"
                                        }
                                    deleteWhere {
                                        (DiscountConfigurationDao.number eq number) and (DiscountConfigurationDao.id neq id)
                                    }
                                }
                        }

                        // A null id, number, active flag or revision makes requireNotNull throw
                        // inside the transaction, so none of this page's writes, including the
                        // revision update, are kept; a missing name falls back to the id text.
                        this@DiscountConfigurationDao.batchUpsert(list) {
                            this[DiscountConfigurationDao.id] =
                                requireNotNull(it.id) { "DiscountConfiguration cannot be saved, the id is null! $it" }
                            this[number] =
                                requireNotNull(it.number) {
                                    "DiscountConfiguration cannot be saved, the number is null! $it"
                                }
                            this[name] =
                                requireNotNull(it.name ?: it.id?.toString()) {
                                    "DiscountConfiguration cannot be saved, the name is null! $it"
                                }
                            this[active] =
                                requireNotNull(it.active) {
                                    "DiscountConfiguration cannot be saved, the active flag is null! $it"
                                }
                            this[revision] =
                                requireNotNull(it.revision) {
                                    "DiscountConfiguration cannot be saved, the revision is null! $it"
                                }
                            this[document] = it
                        }
                    }
                    // Stored in the same transaction as the rows, so the recorded revision never
                    // runs ahead of the data it covers.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }
            // Reported once per page after the lock is released, so a slow tracker does not block
            // other writers.
            storeConfig.progressTracker?.invoke(DiscountConfiguration::class, page, pageResults)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DiscountConfigurationDao)
            }
        }
        // The fetch runs between the two locked sections, so the network call never holds the
        // mutex.
        val discountConfiguration = client.getDiscountConfigurations().getDiscountConfiguration(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && discountConfiguration.active != true) {
                    deleteWhere { this@DiscountConfigurationDao.id eq id }
                } else {
                    // A null number or active flag here throws through !! before anything is
                    // written.
                    deleteOthersWithNumber(discountConfiguration.number!!, id)
                    upsert(this@DiscountConfigurationDao.id) {
                        it[this@DiscountConfigurationDao.id] = id
                        it[number] = discountConfiguration.number!!
                        it[name] = discountConfiguration.name ?: id.toString()
                        it[active] = discountConfiguration.active!!
                        it[revision] = discountConfiguration.revision!!
                        it[document] = discountConfiguration
                    }
                }
            }
        }
    }
}
