/*
 * Mirrors Currency records from the cloud API, or from another database holding the same table,
 * into a local table keyed by id with indexed number, name, active and revision columns plus the
 * whole record as JSON. update reads pages sorted by revision, starting from the stored maximum,
 * drops inactive records unless deleted ones are kept, upserts the rest and saves each page's
 * highest revision through Revisions so the next run resumes there. updateById refreshes one
 * record. Both create the table first and do every write while holding the mutex that
 * CloudApiStore.getMutex returns for the database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCurrencies
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Currency
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.Companion.uniqueIndexOnNumber
import cloud.cysatec.store.CloudApiStore.Companion.useJsonB
import cloud.cysatec.store.Revisions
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
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

internal object CurrencyDao : DocumentDao<Currency>("currency") {
    override val id = uuid("id")
    /**
     * The index is unique only when uniqueIndexOnNumber is set; in that case update removes other
     * rows with the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed when the object is initialised; both variants serialize with
     * CloudApiStore.json.
     */
    override val document = if (useJsonB) {
        jsonb<Currency>("document", CloudApiStore.json)
    } else {
        json<Currency>("document", CloudApiStore.json)
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table is created in its own locked transaction, so it exists before getMaxRevision
        // reads from it.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CurrencyDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 is treated as the first sync. After that, deleted records are
        // always requested so that deletions reach the local table; on the first sync they are
        // requested only if initializeWithDeleted is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
        // When the cloud reports exactly the stored revision, there is nothing new to fetch.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        }

        // Table names are compared after the last dot, so "public.currency" matches "currency"; a
        // source without the table ends the update without changes.
        if (sourceDb != null) {
            val hasSourceTable = transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!hasSourceTable) {
                return
            }
        }

        val initialResults =
            if (sourceDb != null) {
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize)
                    .asFlow()
                    .map {
                        // Each chunk serves as both the page items and the result data, with count
                        // set to the chunk size and -1 in the other counters.
                        it to ResultList<Currency>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                    }
            } else {
                revisionBasedAutoPaging {
                    client.getCurrencies()
                        .getCurrencies {
                            // When the pager passes no revision, the request starts from the
                            // stored maximum.
                            this.revision = it ?: currentMaxRevision
                            sort = "revision"
                            this.includeDeleted = includeDeleted
                            size = storeConfig.pageSize
                        }
                }
            }
        initialResults.collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }

            // Missing revisions count as 0, and an empty page or a page whose maximum is 0 yields
            // null, so the saved revision stays unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    // Deletions and upserts share one transaction, so a page is committed as a
                    // whole.
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere {
                            CurrencyDao.id inList deletedIds
                        }
                    }
                    if (list.isNotEmpty()) {
                        if (uniqueIndexOnNumber) { //Workaround to remove duplicates
                            // On the first sync, only records with a revision above cloudRevision,
                            // or with no revision, are deduplicated; for example, with
                            // cloudRevision 50 a record at revision 40 is skipped here but still
                            // upserted.
                            list.filter {
                                isNotInitialSync || (it.revision
                                    ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                            }
                                .forEach { item ->
                                    val id = item.id
                                        ?: throw IllegalArgumentException("Currency cannot be saved, the id is null! $item")
                                    val number = item.number
                                        ?: throw IllegalArgumentException("Currency cannot be saved, the number is null! $item")
                                    // Any row that holds this number under a different id is
                                    // removed, so the upsert cannot break the unique index.
                                    deleteWhere {
                                        (CurrencyDao.number eq number) and (CurrencyDao.id neq id)
                                    }
                                }
                        }
                        // Rows are matched on the primary key id. A missing id, number, active
                        // flag or revision throws and aborts the transaction, while a missing name
                        // falls back to the id text.
                        batchUpsert(list) { currency ->
                            this[CurrencyDao.id] = currency.id
                                ?: throw IllegalArgumentException("Currency cannot be saved, the id is null! $currency")
                            this[CurrencyDao.number] = currency.number
                                ?: throw IllegalArgumentException("Currency cannot be saved, the number is null! $currency")
                            this[CurrencyDao.name] = currency.name
                                ?: currency.id?.toString()
                                ?: throw IllegalArgumentException("Currency cannot be saved, the name is null! $currency")
                            this[CurrencyDao.active] = currency.active
                                ?: throw IllegalArgumentException("Currency cannot be saved, the active flag is null! $currency")
                            this[CurrencyDao.revision] = currency.revision
                                ?: throw IllegalArgumentException("Currency cannot be saved, the revision is null! $currency")
                            this[CurrencyDao.document] = currency
                        }
                    }
                    if (maxRevision != null) {
                        // The checkpoint is written in the same transaction as the data, so the
                        // two commit together.
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }

            // Progress is reported after the lock is released, once per page.
            storeConfig.progressTracker?.invoke(Currency::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CurrencyDao)
            }
        }
        // The network call runs outside the lock, so other writers to this database are not held
        // up while it waits.
        val currency =
            client.getCurrencies().getCurrency(id.toString())
        mutex.withLock {
            transaction(db) {
                // Without keepDeleted, a record whose active flag is not true is removed rather
                // than stored.
                if (!storeConfig.keepDeleted && currency.active != true)
                    deleteWhere {
                        CurrencyDao.id eq id
                    } else {
                    // A null number, active flag or revision throws a NullPointerException inside
                    // the transaction.
                    deleteOthersWithNumber(currency.number!!, id)
                    upsert(
                        CurrencyDao.id,
                        body = {
                            it[CurrencyDao.id] = id
                            it[CurrencyDao.number] = currency.number!!
                            it[CurrencyDao.name] = currency.name ?: id.toString()
                            it[CurrencyDao.active] = currency.active!!
                            it[CurrencyDao.revision] = currency.revision!!
                            it[document] = currency
                        }
                    )
                }
            }
        }
    }
}
