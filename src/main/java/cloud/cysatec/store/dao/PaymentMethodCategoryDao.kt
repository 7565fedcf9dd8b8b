/*
 * Mirrors payment method categories into a local Exposed table keyed by id. Each whole record is
 * kept as a JSON document beside indexed columns for number, name, active flag and revision.
 * update pulls changes page by page, either from the remote API in revision order or from another
 * database. It deletes inactive entries, upserts the rest and stores the highest revision seen so
 * the next run resumes from there. updateById refreshes a single record fetched from the API.
 * Schema creation and every write transaction run under the mutex CloudApiStore returns for the
 * target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.paymentMethodCategories
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PaymentMethodCategory
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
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

object PaymentMethodCategoryDao : DocumentDao<PaymentMethodCategory>("payment_method_category") {
    override val id = uuid("id")
    override val primaryKey get() = PrimaryKey(id)
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set. In that mode, rows
     * holding a clashing number under another id are deleted before each upsert.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type, jsonb or json, is chosen once when the object is initialized. Both variants
     * use the same serializer through CloudApiStore.json.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<PaymentMethodCategory>(
        "document",
        { CloudApiStore.json.encodeToString((PaymentMethodCategory).serializer(), it) },
        { CloudApiStore.json.decodeFromString((PaymentMethodCategory).serializer(), it) }
    ) else json<PaymentMethodCategory>(
        "document",
        { CloudApiStore.json.encodeToString((PaymentMethodCategory).serializer(), it) },
        { CloudApiStore.json.decodeFromString((PaymentMethodCategory).serializer(), it) }
    )

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val dbMutex = CloudApiStore.getMutex(db)
        dbMutex.withLock { transaction(db) { SchemaUtils.create(PaymentMethodCategoryDao) } }
        // A max revision of 0 means nothing has been stored yet, so the run is treated as an
        // initial load rather than an update.
        val maxRevision = getMaxRevision(db)
        val isUpdate = maxRevision != 0L
        // Deleted records are requested unless this is an initial load without
        // initializeWithDeleted. For example, maxRevision 0 with the flag off gives false, while
        // maxRevision 5 gives true.
        val withDeleted = !(maxRevision <= 0L && !storeConfig.initializeWithDeleted)

        // If the local revision already equals the remote one, there is nothing to fetch.
        if (cloudRevision != null && cloudRevision == maxRevision) {
            return
        }

        // The table name is compared without any schema prefix. A source database lacking the
        // table ends the run without writing anything.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) return
        // Each chunk of pageSize rows becomes one page. It is wrapped in a ResultList whose
        // unknown totals and sizes are set to -1.
        val results = if (sourceDb != null) getAll(withDeleted, sourceDb, maxRevision).chunked(storeConfig.pageSize).asFlow().map {
            it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
        } else revisionBasedAutoPaging { previousRevision ->
            client.paymentMethodCategories.getPaymentMethodCategories {
                // The first request starts from the stored max revision. Later requests continue
                // from the revision the paging helper hands back.
                revision = previousRevision ?: maxRevision
                sort = "revision"
                includeDeleted = withDeleted
                size = storeConfig.pageSize
            }
        }
        results.collect { (elements, page) ->
            val (normal, deleted) = elements.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Revisions [3, null, 7] give 7. If every revision is null or 0, the result is null
            // and no revision is recorded for this page.
            val localMaxRevision = elements.maxOfOrNull { it.revision ?: 0L }?.takeUnless { it == 0L }
            val result = dbMutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere {
                            id inList deletedIds
                        }
                    }
                    if (normal.isNotEmpty()) {
                        // On an initial load, only items whose revision is above cloudRevision get
                        // this cleanup; a null revision counts as above it. On an update, every
                        // item gets it.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows that hold the same number under a different id
                            normal
                                .filter { isUpdate || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val itemId = item.id
                                        ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the id is null! $item")
                                    val number = item.number
                                        ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the number is null! $item")
                                    deleteWhere {
                                        (this@PaymentMethodCategoryDao.number eq number) and (this@PaymentMethodCategoryDao.id neq itemId)
                                    }
                                }
                        }
                        // A null id, number, active flag or revision throws
                        // IllegalArgumentException. That exception rolls back the whole
                        // transaction, including the deletes above.
                        batchUpsert(normal) {
                            this[PaymentMethodCategoryDao.id] = it.id
                                ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the id is null! $it")
                            this[number] = it.number
                                ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the number is null! $it")
                            // A missing name falls back to the id's string form.
                            this[PaymentMethodCategoryDao.name] = it.name
                                ?: it.id?.toString()
                                ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the name is null! $it")
                            this[active] = it.active
                                ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision
                                ?: throw java.lang.IllegalArgumentException("PaymentMethodCategory cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }
                    // The revision is written in the same transaction as the page's rows, so it is
                    // committed only together with them.
                    localMaxRevision?.let {
                        Revisions.updateRevision(it, tableName, db)
                    }
                }
            }
            // The progress tracker runs after the transaction, outside the lock.
            storeConfig.progressTracker?.let { it(PaymentMethodCategory::class, page, elements) }
            result
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val dbMutex = CloudApiStore.getMutex(db)
        dbMutex.withLock { transaction(db) { SchemaUtils.create(PaymentMethodCategoryDao) } }
        // The fetch happens outside the mutex, so other writers are held up only during the
        // database work.
        val paymentMethodCategory = client.paymentMethodCategories.getPaymentMethodCategory(id.toString())
        dbMutex.withLock {
            transaction(db) {
                // As in the batch path, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && paymentMethodCategory.active != true) {
                    deleteWhere {
                        this.id eq id
                    }
                } else {
                    // number!! throws before anything is written if the number is null. This call
                    // does not depend on uniqueIndexOnNumber.
                    deleteOthersWithNumber(paymentMethodCategory.number!!, id)
                    upsert(PaymentMethodCategoryDao.id) {
                        it[this.id] = id
                        // A null number, active flag or revision throws NullPointerException and
                        // nothing is written.
                        it[number] = paymentMethodCategory.number!!
                        it[PaymentMethodCategoryDao.name] = paymentMethodCategory.name ?: id.toString()
                        it[active] = paymentMethodCategory.active!!
                        it[revision] = paymentMethodCategory.revision!!
                        it[PaymentMethodCategoryDao.document] = paymentMethodCategory
                    }
                }
            }
        }
    }
}
