/*
 * Mirrors promotions into a local table, either by paging the cloud API by revision or by copying
 * the same table from another database. A single promotion can also be refreshed by id. Both paths
 * first create the table under the per-database mutex, then do their writes under that same mutex,
 * so syncs on one database never run their transactions at the same time. update turns its source
 * into a flow of pages and hands each page to PromotionUpdateCollector. updateById does the same
 * delete-or-upsert inline for one document.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.promotions
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Promotion
import cloud.cysatec.store.CloudApiStore
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

internal object PromotionDao : DocumentDao<Promotion>("promotion") {
    override val id = uuid("id")
    /**
     * The index on number is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is
     * why every write path deletes other rows with the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Chosen once, when the object is initialised: jsonb or plain json depending on the store
     * flag, both serialized with Promotion.serializer().
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb("document", CloudApiStore.json, Promotion.serializer())
        else json("document", CloudApiStore.json, Promotion.serializer())
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(PromotionDao) } }
        val currentMaxRevision: Long = getMaxRevision(db)
        // A local maximum revision of 0 is taken to mean nothing has been synced yet.
        val isNotInitialSync = currentMaxRevision != 0L
        // On the first sync, deleted promotions are fetched only if initializeWithDeleted is set;
        // after that they are always fetched, so the collector can remove the ones it does not
        // keep.
        val includeDeleted: Boolean = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // Example: cloudRevision 250 and a local maximum of 250 means nothing is newer, so the
        // method returns before any paging; a null cloudRevision always goes on.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return
        // A source database is used only if it lists a table whose name, after the last '.',
        // equals tableName; otherwise the method returns without writing.
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }) return
        // With a source database, rows from getAll are cut into pageSize chunks and wrapped to
        // look like API pages; without one, the API is paged by revision.
        val updates = sourceDb?.let { sourceDb ->
            PromotionUpdateFlow(
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize)
                    .asFlow()
            )
        } ?: revisionBasedAutoPaging { startRevision ->
            client.promotions.getPromotions {
                // The first request starts at the local maximum revision; later pages use the
                // revision supplied by the paging helper.
                this.revision = startRevision ?: currentMaxRevision
                sort = "revision"
                this.includeDeleted = includeDeleted
                size = storeConfig.pageSize
            }
        }
        updates.collect(
            PromotionUpdateCollector(
                mutex = mutex,
                storeConfig = storeConfig,
                db = db,
                isNotInitialSync = isNotInitialSync,
                cloudRevision = cloudRevision,
            )
        )
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table is created here as well, so updateById works even if update never ran on this
        // database.
        mutex.withLock { transaction(db) { SchemaUtils.create(PromotionDao) } }
        // The fetch happens outside the lock, so the network call does not hold the mutex.
        val document = client.promotions.getPromotion(id.toString())
        mutex.withLock {
            transaction(db) {
                // A row is removed when active is not true and keepDeleted is off.
                if (storeConfig.keepDeleted || document.active == true) {
                    // Other rows with this number are cleared first so the upsert cannot clash on
                    // a unique number index; a null number throws and the transaction does not
                    // commit.
                    deleteOthersWithNumber(document.number!!, id)
                    PromotionDao.upsert(PromotionDao.id) {
                        it[PromotionDao.id] = id
                        it[number] = document.number!!
                        it[name] = document.name ?: id.toString()
                        it[active] = document.active!!
                        it[revision] = document.revision!!
                        it[this.document] = document
                    }
                } else {
                    deleteWhere { PromotionDao.id eq id }
                }
            }
        }
    }
}
