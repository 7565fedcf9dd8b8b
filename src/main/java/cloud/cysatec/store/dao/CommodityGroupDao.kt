/*
 * Mirrors commodity groups from the cloud API, or from another database, into a local Exposed
 * table. Each row is keyed by id and has indexed number, name, active and revision columns plus
 * the whole object as JSON. update syncs page by page in revision order. For each page it deletes
 * inactive groups, upserts active ones and stores the page's highest revision. updateById
 * refreshes one group. Both methods create the table first, and every write transaction runs while
 * holding the per-database mutex from CloudApiStore.getMutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCommodityGroups
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CommodityGroup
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
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object CommodityGroupDao : DocumentDao<CommodityGroup>("commodity_group") {

    override val id = uuid("id")

    /**
     * The number index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why
     * both update paths remove other rows holding the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name = varchar("name", 255).index()

    override val active = bool("active").index()

    override val revision = long("revision").index()

    /**
     * The column type is chosen once, when the object is initialised, and both variants serialise
     * with CloudApiStore.json.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<CommodityGroup>("document", CloudApiStore.json)
    } else {
        json<CommodityGroup>("document", CloudApiStore.json)
    }

    /**
     * The id column alone is the primary key, which batchUpsert uses as its conflict target.
     */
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
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CommodityGroupDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks a table that has not been synced yet.
        val isNotInitialSync = currentMaxRevision != 0L
        // On the first sync the config decides whether deleted groups are fetched. Later syncs
        // always fetch them so that deactivations reach this table; with a stored maximum of 120,
        // a group deactivated at revision 130 arrives and its row is deleted.
        val includeInitialDeleted = if (currentMaxRevision <= 0)
            storeConfig.initializeWithDeleted
        else
            true

        // This skip only applies when a cloud revision is given.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return
        // Nothing to copy when the source database has no such table
        if (sourceDb != null
            && transaction(sourceDb) {
                // Table names may be schema-qualified, so only the part after the last dot is
                // compared, e.g. "public.commodity_group" becomes "commodity_group".
                SchemaUtils.listTables().map { it.substringAfterLast('.') }.none { it == this@CommodityGroupDao.tableName }
            }) {
            return
        }

        val flow =
            (if (sourceDb != null) {
                // Each pageSize chunk is wrapped in a ResultList so the collector receives the
                // same (objects, result) pair as on the API path, with count set to the chunk
                // size.
                getAll(
                    includeInitialDeleted, sourceDb, currentMaxRevision
                )
                    .chunked(storeConfig.pageSize)
                    .asFlow()
                    .map { it to ResultList<CommodityGroup>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
            } else
                revisionBasedAutoPaging { newRevision ->
                    client.getCommodityGroups().getCommodityGroups {
                        // The first request starts at the stored maximum, and later pages use the
                        // revision handed in by revisionBasedAutoPaging.
                        revision = newRevision ?: currentMaxRevision
                        sort = "revision"
                        includeDeleted = includeInitialDeleted
                        size = storeConfig.pageSize
                    }
                }
                )
        flow.collect { (objects, originResults) ->
            val (activeObjects, inactiveObjects) = objects.partition {
                // With keepDeleted, inactive groups stay as rows with active false; otherwise any
                // group whose active is false or null is deleted.
                it.active == true || storeConfig.keepDeleted == true
            }
            val deletedObjectIds = inactiveObjects.mapNotNull { (it.id) }
            val responseMaxRevision =
                objects.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }
            mutex.withLock {
                // Deletes, upserts and the revision update share one transaction, so a page is
                // applied as a whole or not at all.
                transaction(db) {
                    if (deletedObjectIds.isNotEmpty()) {
                        deleteWhere { id inList deletedObjectIds }
                    }
                    if (activeObjects.isNotEmpty()) {
                        // On the initial sync, only groups whose revision is above cloudRevision
                        // get this pre-delete, and a null revision counts as above it. With
                        // cloudRevision 50, a group at revision 40 is skipped. On later syncs
                        // every active group gets it.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Entries with the same number but another id would violate the unique index
                            // on the number and are therefore deleted first.
                            activeObjects.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach { entity ->
                                    val id = entity.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $entity")
                                    val number = entity.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $entity")
                                    deleteWhere {
                                        (CommodityGroupDao.number eq number) and (CommodityGroupDao.id neq id)
                                    }
                                }
                        }
                        // A null id, number, active or revision throws and rolls back the page.
                        // The name falls back to the id as a string.
                        batchUpsert(activeObjects) {
                            this[this@CommodityGroupDao.id] = it.id ?: throw IllegalArgumentException("CommodityGroup cannot be saved, the id is null! $it")
                            this[this@CommodityGroupDao.number] = it.number ?: throw IllegalArgumentException("CommodityGroup cannot be saved, the number is null! $it")
                            this[this@CommodityGroupDao.name] = it.name ?: it.id?.toString()
                            ?: throw IllegalArgumentException("CommodityGroup cannot be saved, the name is null! $it")
                            this[this@CommodityGroupDao.active] = it.active ?: throw IllegalArgumentException("CommodityGroup cannot be saved, the active flag is null! $it")
                            this[this@CommodityGroupDao.revision] = it.revision ?: throw IllegalArgumentException("CommodityGroup cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }

                    if (responseMaxRevision != null) {
                        Revisions.updateRevision(responseMaxRevision, tableName, db)
                    }
                }
            }
            // The tracker runs after the transaction and receives every object of the page,
            // including the deleted ones.
            storeConfig.progressTracker?.invoke(CommodityGroup::class, originResults, objects)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(CommodityGroupDao)
            }
        }
        // The request is made without holding the mutex, so other writers are not blocked while it
        // runs.
        val loaded = client.getCommodityGroups().getCommodityGroup(id = id.toString())
        mutex.withLock {
            transaction(db) {
                // A group that is not active is deleted unless keepDeleted is set, mirroring the
                // partition rule in update.
                if (storeConfig.keepDeleted != true && loaded.active != true) {
                    deleteWhere { CommodityGroupDao.id eq id }
                } else {
                    deleteOthersWithNumber(loaded.number!!, id)
                    upsert(CommodityGroupDao.id) {
                        it[CommodityGroupDao.id] = id
                        // The !! operators throw NullPointerException when the loaded group lacks
                        // a number, active flag or revision.
                        it[number] = loaded.number!!
                        it[name] = loaded.name ?: id.toString()
                        it[active] = loaded.active!!
                        it[revision] = loaded.revision!!
                        it[document] = loaded
                    }
                }
            }
        }
    }


}
