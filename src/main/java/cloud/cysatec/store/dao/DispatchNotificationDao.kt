/*
 * Mirrors dispatch notifications from the remote API, or from another local database, into a local
 * Exposed table keyed by id. update ensures the table exists, reads the highest stored revision,
 * and then walks pages in revision order. On each page it deletes records it will not keep,
 * upserts the rest and records the new highest revision. updateById refreshes a single record the
 * same way. All schema and data writes run under the per-database mutex from CloudApiStore, so
 * concurrent syncs on one database do not interleave.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getDispatchNotifications
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DispatchNotification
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.transactions.transaction

@Suppress("unused")
object DispatchNotificationDao : DocumentDao<DispatchNotification>("dispatch_notification") {
    override val id = uuid("id")
    /**
     * Whether number is unique depends on CloudApiStore.uniqueIndexOnNumber, so the writers below
     * remove other rows carrying the same number before saving.
     */
    override val number  = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed once, when the object is initialised; it holds the whole serialized
     * object, while the other columns copy fields for indexing.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<DispatchNotification>("document", CloudApiStore.json, DispatchNotification.serializer())
    } else {
        json<DispatchNotification>("document", CloudApiStore.json, DispatchNotification.serializer())
    }
    override val primaryKey: PrimaryKey get() = PrimaryKey(id)
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // Schema creation takes the mutex so that it cannot race with writes from another sync on
        // the same database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DispatchNotificationDao)
            }
        }
        val maxRevision = getMaxRevision(db)
        // A stored maximum of 0 is treated as an initial sync; deleted records are requested on
        // every later sync, but on the first only if initializeWithDeleted is set.
        val isNotInitialSync = maxRevision != 0L
        val includeDeleted = maxRevision > 0L || storeConfig.initializeWithDeleted
        // If the caller already knows the remote revision and it matches the local one, nothing is
        // fetched.
        if(cloudRevision != null && cloudRevision == maxRevision) return
        // When copying from a source database that lacks this table, there is nothing to copy; any
        // schema prefix is stripped before comparing names.
        if(sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) return
        // Source rows are split into pageSize chunks, and each chunk is wrapped in a ResultList
        // with -1 counters so that it has the same pair shape as remote pages.
        val flow = sourceDb?.let { sourceDb ->
            getAll(includeDeleted,sourceDb,maxRevision).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
            }
        } ?: revisionBasedAutoPaging { revision ->
            // Continue from the last fetched revision, or from the locally stored one on the first page
            client.getDispatchNotifications().getDispatchNotifications {
                this.revision = revision ?: maxRevision
                this.sort = "revision"
                this.includeDeleted = includeDeleted
                this.size = storeConfig.pageSize
            }
        }
        flow.collect { (content, page) ->
            val toSaveAndDelete = content.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = toSaveAndDelete.second.mapNotNull { it.id
            }
            // For revisions 5, null and 9 this gives 9; a page whose maximum is 0 leaves the
            // stored revision untouched.
            val newMaxRevision = content.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) deleteWhere { DispatchNotificationDao.id inList deletedIds }
                    if (toSaveAndDelete.first.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop other rows holding the same number so the unique index is not violated
                            toSaveAndDelete.first.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    // On an initial sync, this cleanup is skipped for records
                                    // whose revision is at or below cloudRevision, with a null
                                    // cloudRevision counted as 0.
                                    val id = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                    deleteWhere {
                                        (DispatchNotificationDao.number eq number) and (DispatchNotificationDao.id neq id)
                                    }
                                }
                        }
                        // A null id, number, active flag or revision throws inside the
                        // transaction, so nothing from this page is committed.
                        batchUpsert(toSaveAndDelete.first) {
                            this[DispatchNotificationDao.id] = it.id ?: throw IllegalArgumentException("DispatchNotification cannot be saved, the id is null! $it")
                            this[DispatchNotificationDao.number] = it.number ?: throw IllegalArgumentException("DispatchNotification cannot be saved, the number is null! $it")
                            this[name] = it.id.toString()
                            this[active] = it.active ?: throw IllegalArgumentException("DispatchNotification cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision ?: throw IllegalArgumentException("DispatchNotification cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }
                    // The revision is written in the same transaction as the rows, so a later sync
                    // resumes exactly after the committed data.
                    newMaxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }
            // Progress is reported per page, after the commit and outside the lock.
            storeConfig.progressTracker?.invoke(DispatchNotification::class,page,content)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DispatchNotificationDao)
            }
        }
        // The network call runs outside the lock so the mutex is not held while waiting on the
        // server.
        val remoteObject = client.getDispatchNotifications().getDispatchNotification(id.toString())
        mutex.withLock {
            transaction(db) {
                // A record whose active flag is false or null is removed unless deleted records
                // are kept.
                if(!storeConfig.keepDeleted && remoteObject.active != true) {
                    deleteWhere { DispatchNotificationDao.id eq id }
                } else {
                    deleteOthersWithNumber(remoteObject.number!!, id)
                    // The upsert resolves conflicts on id; the non-null assertions throw if the
                    // remote object lacks number, active or revision, and this rolls back the
                    // delete above.
                    DispatchNotificationDao.upsert(DispatchNotificationDao.id) {
                        it[DispatchNotificationDao.id] = id
                        it[DispatchNotificationDao.number] = remoteObject.number!!
                        it[DispatchNotificationDao.name] = id.toString()
                        it[DispatchNotificationDao.active] = remoteObject.active!!
                        it[DispatchNotificationDao.revision] = remoteObject.revision!!
                        it[DispatchNotificationDao.document] = remoteObject
                    }
                }
            }
        }
    }
}
