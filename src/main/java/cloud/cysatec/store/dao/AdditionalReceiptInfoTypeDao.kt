/*
 * Keeps a local database table of additional receipt info type documents in step with the cloud
 * API, either by paging through the API by revision or by copying rows from another database.
 * update creates the table if needed, compares the highest stored revision with the cloud
 * revision, then streams pages of items. For each page it deletes inactive items (unless deleted
 * ones are kept), upserts the rest and records the page's highest revision. updateById refreshes a
 * single item fetched by id. Schema creation and each write transaction run while holding the
 * mutex that CloudApiStore.getMutex returns for that database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getAdditionalReceiptInfoTypes
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.AdditionalReceiptInfoType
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
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

internal object AdditionalReceiptInfoTypeDao : DocumentDao<AdditionalReceiptInfoType>("additional_receipt_info_type") {

    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why update
     * removes rows with a clashing number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The whole item is stored in this column, as jsonb or plain json depending on
     * CloudApiStore.useJsonB, and encoded with CloudApiStore.json.
     */
    override val document: Column<AdditionalReceiptInfoType> =
        if (CloudApiStore.useJsonB)
            jsonb<AdditionalReceiptInfoType>("document", CloudApiStore.json)
        else
            json<AdditionalReceiptInfoType>("document", CloudApiStore.json)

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
                SchemaUtils.create(AdditionalReceiptInfoTypeDao)
            }
        }
        val localRevision = getMaxRevision(db)
        // A local revision of 0 is treated as the first sync, and deleted items are then fetched
        // only if initializeWithDeleted is set.
        val isNotInitialSync = localRevision != 0L
        val includeDeleted = localRevision > 0 || storeConfig.initializeWithDeleted
        when {
            // The method stops only when the cloud revision is known and equal to the local one,
            // for example both 120. A null cloud revision always syncs.
            cloudRevision == null || cloudRevision != localRevision -> Unit
            else -> return
        }
        when {
            // With a source database, the method stops unless that database already has this
            // table. The name is compared after the last dot so that schema-qualified names still
            // match.
            sourceDb != null && !transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            } -> return
            else -> Unit
        }
        val flow = when {
            sourceDb != null -> {
                val items = getAll(includeDeleted, sourceDb, localRevision)
                // Each chunk is wrapped in a ResultList with -1 placeholders so the same collect
                // body handles both the copy path and the API path.
                items.chunked(storeConfig.pageSize).asFlow().map { Pair(it, ResultList(-1, mapOf(), null, -1, it, it.size, -1)) }
            }
            else -> revisionBasedAutoPaging { revision ->
                client.getAdditionalReceiptInfoTypes().getAdditionalReceiptInfoTypes {
                    // The first request starts at the local revision, and later pages use the
                    // revision supplied by revisionBasedAutoPaging.
                    this.revision = if (revision != null) revision else localRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (items, resultList) ->
            val (insert, delete) = items.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = delete.mapNotNull { it.id }
            // For example, revisions 5, 9 and null give 9. If all revisions are null or 0, the
            // result is null and the stored revision stays unchanged.
            val lastRevision = items.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) deleteWhere { AdditionalReceiptInfoTypeDao.id inList deleteIds }
                    if (insert.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove other rows that already hold the same number under a different id
                            insert
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val id = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                    val number = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                    deleteWhere { (AdditionalReceiptInfoTypeDao.number eq number) and (AdditionalReceiptInfoTypeDao.id neq id) }
                                }
                        }
                        // A missing field throws inside the transaction, which rolls back that
                        // page's deletes as well.
                        batchUpsert(insert) {
                            this[AdditionalReceiptInfoTypeDao.id] = it.id ?: throw IllegalArgumentException("AdditionalReceiptInfoType cannot be saved, the id is null! $it")
                            this[AdditionalReceiptInfoTypeDao.number] = it.number ?: throw IllegalArgumentException("AdditionalReceiptInfoType cannot be saved, the number is null! $it")
                            this[AdditionalReceiptInfoTypeDao.name] = it.id.toString()
                            this[AdditionalReceiptInfoTypeDao.active] = it.active ?: throw IllegalArgumentException("AdditionalReceiptInfoType cannot be saved, the active flag is null! $it")
                            this[AdditionalReceiptInfoTypeDao.revision] = it.revision ?: throw IllegalArgumentException("AdditionalReceiptInfoType cannot be saved, the revision is null! $it")
                            this[AdditionalReceiptInfoTypeDao.document] = it
                        }
                    }
                    // The revision is saved in the same transaction as the rows, so a failed page
                    // leaves both unchanged.
                    lastRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }
            // The tracker is called once per page, after the lock has been released.
            storeConfig.progressTracker?.invoke(AdditionalReceiptInfoType::class, resultList, items)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(AdditionalReceiptInfoTypeDao)
            }
        }
        // The item is fetched outside the lock, so the network call does not hold the database
        // mutex.
        val item = client.getAdditionalReceiptInfoTypes().getAdditionalReceiptInfoType(id.toString())
        mutex.withLock {
            transaction(db) {
                // An item whose active flag is null is removed unless keepDeleted is true.
                if (storeConfig.keepDeleted != true && item.active != true)
                    deleteWhere { AdditionalReceiptInfoTypeDao.id eq id }
                else {
                    // The !! operators here and below throw a NullPointerException if the fetched
                    // item lacks a number, active flag or revision.
                    deleteOthersWithNumber(item.number!!, id)
                    upsert(AdditionalReceiptInfoTypeDao.id) {
                        it[AdditionalReceiptInfoTypeDao.id] = id
                        it[number] = item.number!!
                        it[name] = id.toString()
                        it[active] = item.active!!
                        it[revision] = item.revision!!
                        it[document] = item
                    }
                }
            }
        }
    }
}
