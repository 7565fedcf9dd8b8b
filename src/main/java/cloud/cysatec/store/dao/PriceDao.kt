package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getPrices
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Price
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

object PriceDao : DocumentDao<Price>(
    tableName = "price"
) {

    override val id = uuid("id")
    /**
     * Whether number is unique depends on the store setting at table definition time.
     */
    override val number = varchar("number", length = 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", length = 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()

    /**
     * The number of the linked organizationalUnit of the Price document.
     */
    val organizationalUnitNumber = varchar("organizational_unit_number", length = 255).nullable().index()
    /**
     * The number of the linked priceGroup of the Price document.
     */
    val priceGroupNumber = varchar("price_group_number", length = 255).nullable().index()
    /**
     * The number of the linked product of the Price document.
     */
    val productNumber = varchar("product_number", length = 255).nullable().index()
    /**
     * The id of the linked organizationalUnit of the Price document.
     */
    val organizationalUnitId = uuid("organizational_unit_id").nullable().index()
    /**
     * The id of the linked priceGroup of the Price document.
     */
    val priceGroupId = uuid("price_group_id").nullable().index()
    /**
     * The id of the linked product of the Price document.
     */
    val productId = uuid("product_id").nullable().index()
    /**
     * The product code of the Price document.
     */
    val productCode = varchar("productCode", length = 255).nullable().index()

    /**
     * The column type is fixed when this object is first initialized. Both variants use the same
     * serializer.
     */
    override val document = if(CloudApiStore.useJsonB) {
        jsonb("document", { CloudApiStore.json.encodeToString(Price.serializer(), it) }, { CloudApiStore.json.decodeFromString(Price.serializer(), it) })
    } else {
        json("document", { CloudApiStore.json.encodeToString(Price.serializer(), it) }, { CloudApiStore.json.decodeFromString(Price.serializer(), it) })
    }

    override val primaryKey: Table.PrimaryKey
        get() = PrimaryKey(id)

    /**
     * Updates the database with the latest [Price] entities from the Cloud Api.
     *
     * See [DocumentDao.update] for more detailed documentation about how the update works.
     */
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // The mutex serializes writes to this database. Table creation is repeated on every call
        // and leaves an existing table in place.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PriceDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        val firstSync = currentMaxRevision == 0L
        // Once data exists, deleted entities are fetched too so that deletions reach this store.
        // On an empty store this happens only if initializeWithDeleted is set.
        val includeDeleted = (currentMaxRevision > 0 || storeConfig.initializeWithDeleted)

        // A null cloudRevision never matches, so the sync runs.
        if (cloudRevision == currentMaxRevision) {
            return
        }
        // Table names may come back schema-qualified, for example "public.price", so only the part
        // after the last dot is compared.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == PriceDao.tableName } }) {
            // desired table is not in the source database!
            return
        }

        (if (sourceDb != null) {
            // Rows from the source database are split into pages of 100 and wrapped in a
            // ResultList, so the collector and progress tracker get the same (list, page) pair as
            // with client paging.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(100).asFlow()
                .map { it to ResultList<Price>(-1, emptyMap(), null, -1, it, it.size, -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                client.getPrices().getPrices({
                    // The first request starts at the stored max revision. Later pages use the
                    // revision supplied by the auto-paging.
                    this.revision = revision ?: currentMaxRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                })
            }
        }).collect { (list, page) ->

            // split into entities to store and ids of entities to delete
            val (upsertList, deleteList) = list.partition {
                // Inactive entities, including those with a null active flag, are deleted unless
                // keepDeleted is set. Entities without an id are dropped from the delete list.
                it.active == true || storeConfig.keepDeleted
            }.let {
                it.first to it.second.mapNotNull { entity -> entity.id }
            }

            // This is the highest revision in the page. For revisions [5, null, 7] it is 7. It is
            // null for an empty page or when every revision is null or 0, and then the stored
            // revision stays as it is.
            val newMaxRevision = list.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    // Deletes run before upserts, so an id that appears in both lists cannot
                    // happen within one page.
                    if (deleteList.isNotEmpty()) {
                        deleteWhere {
                            PriceDao.id inList deleteList
                        }
                    }
                    if (upsertList.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On the first sync, only entities with a revision above cloudRevision
                            // (or with no revision) go through the number cleanup. Later syncs
                            // check every entity.
                            upsertList
                                .filter { !firstSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach { entity ->

                                    val entityId = entity.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $entity")
                                    val entityNumber = entity.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $entity")

                                    // With a unique index on number, another row holding this
                                    // number under a different id would make the batch upsert
                                    // fail, so that row is removed first, in the same transaction.
                                    deleteWhere { (PriceDao.number eq entityNumber) and (PriceDao.id neq entityId) }
                                }
                        }

                        batchUpsert(upsertList) { entity ->
                            this[PriceDao.id] = entity.id ?: throw IllegalArgumentException("Price cannot be saved, the id is null! $entity")
                            // If an entity has no number, its id is stored as the number, so the
                            // column is never null.
                            this[PriceDao.number] = entity.number ?: entity.id.toString()
                            this[PriceDao.name] = entity.id.toString()
                            // A null active flag or revision throws here, which rolls back the
                            // whole page's transaction.
                            this[PriceDao.active] = entity.active ?: throw IllegalArgumentException("Price cannot be saved, the active flag is null! $entity")
                            this[PriceDao.revision] = entity.revision ?: throw IllegalArgumentException("Price cannot be saved, the revision is null! $entity")
                            this[PriceDao.document] = entity

                            /**
                             * The number of the linked organizationalUnit of the Price document.
                             */
                            this[organizationalUnitNumber] = entity.organizationalUnit?.number
                            /**
                             * The number of the linked priceGroup of the Price document.
                             */
                            this[priceGroupNumber] = entity.priceGroup?.number
                            /**
                             * The number of the linked product of the Price document.
                             */
                            this[productNumber] = entity.product.number
                            /**
                             * The id of the linked organizationalUnit of the Price document.
                             */
                            this[organizationalUnitId] = entity.organizationalUnit?.id
                            /**
                             * The id of the linked priceGroup of the Price document.
                             */
                            this[priceGroupId] = entity.priceGroup?.id
                            /**
                             * The id of the linked product of the Price document.
                             */
                            this[productId] = entity.product.id
                            /**
                             * The product code of the Price document.
                             */
                            this[PriceDao.productCode] = entity.productCode

                        }
                    }

                    // The revision is recorded in the same transaction as the rows. If a page
                    // fails, the stored revision stays at the last page that was fully written,
                    // and the next run resumes from there.
                    if (newMaxRevision != null) {
                        Revisions.updateRevision(newMaxRevision, PriceDao.tableName, db)
                    }
                }
            }

            storeConfig.progressTracker?.invoke(Price::class, page, list)
        }
    }

    /**
     * Updates the database with one latest [Price] entities from the Cloud Api.
     *
     * See [DocumentDao.updateById] for more detailed documentation about how the update works.
     *
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PriceDao)
            }
        }
        // The fetch runs outside the mutex, so other writers are not blocked during network I/O.
        val entity = client.getPrices().getPrice(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && entity.active != true) {
                    deleteWhere {
                        PriceDao.id eq id
                    }
                } else {
                    deleteOthersWithNumber(entity.number ?: id.toString(), id)
                    upsert(PriceDao.id) {
                        it[PriceDao.id] = id
                        // As in the bulk update, a null number falls back to the id.
                        it[PriceDao.number] = entity.number ?: id.toString()
                        it[PriceDao.name] = id.toString()
                        it[PriceDao.active] = entity.active!!
                        it[PriceDao.revision] = entity.revision!!
                        it[PriceDao.document] = entity

                        /**
                         * The number of the linked organizationalUnit of the Price document.
                         */
                        it[PriceDao.organizationalUnitNumber] = entity.organizationalUnit?.number
                        /**
                         * The number of the linked priceGroup of the Price document.
                         */
                        it[PriceDao.priceGroupNumber] = entity.priceGroup?.number
                        /**
                         * The number of the linked product of the Price document.
                         */
                        it[PriceDao.productNumber] = entity.product.number
                        /**
                         * The id of the linked organizationalUnit of the Price document.
                         */
                        it[PriceDao.organizationalUnitId] = entity.organizationalUnit?.id
                        /**
                         * The id of the linked priceGroup of the Price document.
                         */
                        it[PriceDao.priceGroupId] = entity.priceGroup?.id
                        /**
                         * The id of the linked product of the Price document.
                         */
                        it[PriceDao.productId] = entity.product.id
                        /**
                         * The product code of the Price document.
                         */
                        it[PriceDao.productCode] = entity.productCode
                    }
                }
            }
        }
    }
}
