/*
 * Keeps a local Exposed table of SpecialPriceConfiguration documents in step with the cloud API.
 * update makes sure the table exists, reads the highest stored revision, then takes pages either
 * from a source database or from the API paged by revision. For each page it deletes inactive rows
 * unless keepDeleted is set, clears rows holding an incoming number, upserts the rest and records
 * the page's highest revision. updateById applies the same write rules to a single fetched record.
 * Every schema and write step in both methods runs inside a transaction while holding the mutex
 * that CloudApiStore.getMutex returns for db.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getSpecialPriceConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.SpecialPriceConfiguration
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

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal object SpecialPriceConfigurationDao : DocumentDao<SpecialPriceConfiguration>("special_price_configuration") {
    override val id: Column<UUID> = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why both
     * write paths clear other rows holding the same number before upserting.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The column type is chosen once, when the object is initialised: jsonb if useJsonB is set,
     * else json, with the same serializer used in both directions.
     */
    override val document: Column<SpecialPriceConfiguration> =
        if (CloudApiStore.useJsonB) {
            jsonb(
                "document",
                { CloudApiStore.json.encodeToString(SpecialPriceConfiguration.serializer(), it) },
                { CloudApiStore.json.decodeFromString(SpecialPriceConfiguration.serializer(), it) },
            )
        } else {
            json(
                "document",
                { CloudApiStore.json.encodeToString(SpecialPriceConfiguration.serializer(), it) },
                { CloudApiStore.json.decodeFromString(SpecialPriceConfiguration.serializer(), it) },
            )
        }

    override val primaryKey = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                // The table is created before any read or write, so the later queries in both
                // methods have a table to run against, even on the first run.
                SchemaUtils.create(SpecialPriceConfigurationDao, inBatch = false)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of zero is taken to mean nothing has been synced yet.
        val isNotInitialSync = currentMaxRevision != 0L
        // For example, with maximum 0 and initializeWithDeleted false, deleted records are not
        // requested; with maximum 42 they always are.
        val includeDeleted = if (currentMaxRevision > 0L || storeConfig.initializeWithDeleted) {
            true
        } else {
            false
        }
        // Syncing runs only when the stored maximum differs from cloudRevision; a null
        // cloudRevision never equals a Long, so it always triggers a sync.
        if (cloudRevision != currentMaxRevision) {
            // Nothing to copy if the source database has no table for this entity
            if (sourceDb != null && !transaction(sourceDb) {
                    // Table names are compared after the last dot, so a schema-qualified name such
                    // as "public.special_price_configuration" still matches.
                    SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
                }
            ) {
                return
            }
            val initializationFlow =
                sourceDb?.let { sourceDb ->
                    val items = getAll(
                        includeDeleted = includeDeleted,
                        sourceDb,
                        currentMaxRevision,
                    )

                    // Local items are cut into pageSize chunks and wrapped in a ResultList. Both
                    // sources then emit the same pair of items and page to the collector.
                    items
                        .chunked(storeConfig.pageSize)
                        .asFlow()
                        .map { chunk ->
                            Pair(
                                chunk,
                                ResultList<SpecialPriceConfiguration>(-1, emptyMap(), size = -1, data = chunk, count = chunk.size, total = -1),
                            )
                        }
                } ?: revisionBasedAutoPaging { revision ->
                    getSpecialPriceConfigurations(client)
                        .getSpecialPriceConfigurations {
                            // When the paging helper passes null, the request starts from the
                            // stored maximum revision; results are sorted by revision.
                            this.revision = revision ?: currentMaxRevision
                            this.sort = "revision"
                            this.includeDeleted = includeDeleted
                            this.size = storeConfig.pageSize
                        }
                }
            initializationFlow.collect {
                val pageResults = it.first
                val page = it.second
                // A null active flag counts as inactive, so such an item is deleted unless
                // keepDeleted is set.
                val (write, delete) = pageResults.partition { item -> item.active == true || storeConfig.keepDeleted }
                val deleteIds = delete.mapNotNull {
                    it.id
                }
                // For example, revisions 5, null and 9 give 9; an empty page or all-zero revisions
                // give null, and the stored revision is then left unchanged.
                val maxRevision = pageResults.maxOfOrNull { item -> item.revision ?: 0L }?.takeIf { it != 0L }
                // The deletes, the number cleanup, the upsert and the revision update share one
                // transaction, so a failure part-way through a page commits none of them.
                mutex.withLock {
                    transaction(db) {
                        if (deleteIds.isNotEmpty()) {
                            deleteWhere { id inList deleteIds }
                        }
                        if (write.isNotEmpty()) {
                            // On the initial sync, only items whose revision is above
                            // cloudRevision get the cleanup; a null revision counts as above. For
                            // example, with cloudRevision 100, an item at revision 80 is skipped.
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                // Remove other rows that still hold the number of an incoming record
                                write
                                    .filter { item -> isNotInitialSync || (item.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                    .forEach { item ->
                                        val itemId = requireNotNull(item.id) { "SpecialPriceConfiguration cannot be saved, the id is null! $item" }
                                        val itemNumber = requireNotNull(item.number) { "SpecialPriceConfiguration cannot be saved, the number is null! $item" }
                                        // Without this step, an upsert of a number still held by a
                                        // row with another id would break the unique index.
                                        deleteWhere {
                                            (number eq itemNumber) and (id neq itemId)
                                        }
                                    }
                            }
                            // Rows are upserted on the primary key. A failed requireNotNull throws
                            // IllegalArgumentException, which aborts the whole page's transaction.
                            batchUpsert(write) {
                                this[SpecialPriceConfigurationDao.id] =
                                    requireNotNull(it.id) { "SpecialPriceConfiguration cannot be saved, the id is null! $it" }
                                this[number] =
                                    requireNotNull(it.number) { "SpecialPriceConfiguration cannot be saved, the number is null! $it" }
                                // A missing name falls back to the id as text.
                                this[name] = requireNotNull(it.name ?: it.id?.toString()) {
                                    "SpecialPriceConfiguration cannot be saved, the name is null! $it"
                                }
                                this[active] =
                                    requireNotNull(it.active) {
                                        "SpecialPriceConfiguration cannot be saved, the active flag is null! $it"
                                    }
                                this[revision] =
                                    requireNotNull(it.revision) {
                                        "SpecialPriceConfiguration cannot be saved, the revision is null! $it"
                                    }
                                this[document] = it
                            }
                        }
                        maxRevision?.let {
                            Revisions.updateRevision(it, tableName, db)
                        }
                    }
                }
                // The tracker is called once per page, after the transaction and outside the lock.
                storeConfig.progressTracker?.invoke(SpecialPriceConfiguration::class, page, pageResults)
            }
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
                SchemaUtils.create(SpecialPriceConfigurationDao, inBatch = false)
            }
        }
        // The fetch happens outside the lock, so the mutex is held only for the database steps.
        val result = getSpecialPriceConfigurations(client).getSpecialPriceConfiguration(id.toString())
        mutex.withLock {
            transaction(db) {
                // A null active flag counts as inactive here too.
                if (!storeConfig.keepDeleted && result.active != true) {
                    deleteWhere { this.id eq id }
                } else {
                    // Unlike update, the number cleanup runs whether or not uniqueIndexOnNumber is
                    // set. A null number, active flag or revision throws NullPointerException
                    // through !! and rolls back the transaction.
                    deleteOthersWithNumber(result.number!!, id)
                    upsert(SpecialPriceConfigurationDao.id) {
                        it[this.id] = id
                        it[number] = result.number!!
                        it[name] = result.name ?: id.toString()
                        it[active] = result.active!!
                        it[revision] = result.revision!!
                        it[document] = result
                    }
                }
            }
        }
    }
}
