/*
 * Mirrors products from the cloud API, or from another database holding the same table, into a
 * local Exposed table that keeps indexed key columns beside the full JSON document. A full sync
 * reads pages sorted by revision, starting after the highest revision stored locally. Each page
 * drops inactive products, upserts the rest and records the page's top revision in one
 * transaction. A second path refreshes a single product by id. Schema creation and every write
 * take the per-database mutex from CloudApiStore, so syncs sharing a database do not interleave
 * writes.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getProducts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Product
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
import java.util.UUID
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object ProductDao : DocumentDao<Product>(
    tableName = "product",
) {
    override val id = uuid("id")
    /**
     * The uniqueness of this index is read from CloudApiStore once, when the object is first
     * initialised.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The choice between jsonb and json is fixed at initialisation. Both variants use the same
     * Product serializer, so only the column's storage type differs.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<Product>(
        name = "document",
        serialize = { CloudApiStore.json.encodeToString(Product.serializer(), it) },
        deserialize = { CloudApiStore.json.decodeFromString(Product.serializer(), it) },
    ) else json<Product>(
        name = "document",
        serialize = { CloudApiStore.json.encodeToString(Product.serializer(), it) },
        deserialize = { CloudApiStore.json.decodeFromString(Product.serializer(), it) }
    )

    /**
     * Upserts in this object conflict on id, since neither upsert call names other key columns.
     */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ProductDao) } }

        // Revision is updated at the end of processing, so it's yet to be updated here.
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks a first sync. On that sync, deleted products are fetched
        // only if the config asks for them.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted

        // Don't query the cloud if the current revision matches.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return

        // If sourceDb is present, check that this table is present in it
        if (sourceDb != null) {
            if (!transaction(sourceDb) {
                    // Listed names may carry a schema prefix, so only the part after the last dot
                    // is compared.
                    SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
                }) return
        }

        val getResults = if (sourceDb != null) {
            // Rows from the source database start at the stored maximum revision and are cut into
            // pageSize chunks. Each chunk is paired with a ResultList built from it, so the
            // collector below treats both sources alike.
            getAll(includeDeleted = includeDeleted, db = sourceDb, revision = currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { results ->
                results to ResultList(-1, emptyMap(), null, -1, results, results.size, -1)
            }
        } else {
            revisionBasedAutoPaging { revision ->
                client.getProducts().getProducts {
                    // When the pager passes no revision, the query starts from the stored maximum.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    omitPageCounts = storeConfig.omitPageCounts
                    size = storeConfig.pageSize
                }
            }
        }

        getResults.collect { (pageResults, page) ->
            val (data, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Null revisions count as 0, and a page whose maximum is 0, or an empty page, gives
            // null, which skips the revision update.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { ProductDao.id inList deletedIds }
                    }

                    if (data.isNotEmpty()) {
                        // With a unique index on number, remove rows holding the same number under another id first
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first sync with cloudRevision 50, an item at revision 30 skips
                            // this cleanup, while one at 60 or with a null revision goes through
                            // it.
                            data.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
                                val itemId = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                deleteWhere { (number eq itemNumber) and (id neq itemId) }
                            }
                        }

                        batchUpsert(data) {
                            this[ProductDao.id] = requireNotNull(it.id) { "Product cannot be saved, the id is null! $it" }
                            this[number] = requireNotNull(it.number) { "Product cannot be saved, the number is null! $it" }
                            // A missing name falls back to the id's text, so this only throws when
                            // the id is also null.
                            this[name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("Product cannot be saved, the name is null! $it")
                            this[active] = requireNotNull(it.active) { "Product cannot be saved, the active flag is null! $it" }
                            this[revision] = requireNotNull(it.revision) { "Product cannot be saved, the revision is null! $it" }
                            this[document] = it
                        }
                    }

                    if (maxRevision != null) {
                        // The revision is written in the same transaction as the page's rows, so
                        // it moves forward only when they commit.
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }

            // Progress is reported after the lock is released, once per page.
            storeConfig.progressTracker?.invoke(Product::class, page, pageResults)
        }
    }

    /**
     * Fetches one product directly and ignores stored revisions.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(ProductDao) } }

        val product = client.getProducts().getProduct(id.toString())

        mutex.withLock {
            transaction(db) {
                // An inactive product is deleted unless keepDeleted is set; otherwise it is
                // upserted by id, and a null number, active flag or revision throws.
                if (!storeConfig.keepDeleted && product.active != true) {
                    deleteWhere { ProductDao.id eq id }
                } else {
                    // Runs before the upsert whatever uniqueIndexOnNumber says. A null number
                    // throws a NullPointerException here, before anything is written.
                    deleteOthersWithNumber(product.number!!, id)
                    upsert(ProductDao.id) {
                        it[ProductDao.id] = id
                        it[number] = product.number!!
                        it[name] = product.name ?: id.toString()
                        it[active] = product.active!!
                        it[revision] = product.revision!!
                        it[document] = product
                    }
                }
            }
        }
    }
}
