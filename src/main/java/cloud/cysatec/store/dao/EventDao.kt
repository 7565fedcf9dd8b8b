/*
 * Copies events from a cloud ticketing API, or from another database that has the same table, into
 * a local Exposed table keyed by id. Each row holds indexed id, number, name, active and revision
 * columns next to the full event stored as JSON. update reads pages of events newer than the
 * highest stored revision, deletes inactive events unless keepDeleted is set, upserts the rest and
 * records the page's highest revision. updateById refreshes a single event. Both create the table
 * first and do every write while holding the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTicketing
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Event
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

object EventDao : DocumentDao<Event>("event") {
    override val id = uuid("id")
    /**
     * The number index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why
     * update deletes other rows holding the same number before writing.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The event is serialized with CloudApiStore.json, and useJsonB picks between the jsonb and
     * json column types.
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb<Event>("document", CloudApiStore.json)
        else json<Event>("document", CloudApiStore.json)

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
        mutex.withLock { transaction(db) { SchemaUtils.create(EventDao) } }
        // A stored maximum of 0 marks the first sync; includeDeleted is true whenever rows already
        // exist or initializeWithDeleted is set, so later syncs also receive deletions.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = if (currentMaxRevision > 0L || storeConfig.initializeWithDeleted) true else false

        // A cloud revision equal to the stored maximum means there is nothing newer to fetch.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        }
        // Nothing to copy when the source database has no table for this DAO
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) {
            return
        }
        val data =
            if (sourceDb != null)
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize)
                    .asFlow().map { Pair(it, ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)) }
            else
                revisionBasedAutoPaging {
                    // Requests are sorted by revision and use the paging argument when it is
                    // non-null, otherwise currentMaxRevision.
                    client.getTicketing().getEvents { this.revision = it ?: currentMaxRevision; this.sort = Event::revision.name; this.includeDeleted = includeDeleted; this.size = storeConfig.pageSize }
                }
        data.collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // This is null for an empty page or a highest revision of 0, and then the stored
            // revision stays unchanged.
            val maxRevision = (pageResults.maxOfOrNull { it.revision ?: 0L }?.let { if (it != 0L) it else null })
            mutex.withLock {
                transaction(db) {
                    // Deletes run before the upserts, inside the same transaction.
                    if (deletedIds.isNotEmpty()) deleteWhere { id inList deletedIds }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop other rows holding the same number so the unique index is not violated
                            list
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach {
                                    val itemId = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $it")
                                    val itemNumber = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $it")
                                    deleteWhere { (number eq itemNumber) and (id neq itemId) }
                                }
                        }
                        // A null id, number, active flag or revision throws inside the
                        // transaction, so nothing from this page is written; a null name falls
                        // back to the id string.
                        batchUpsert(list) {
                            this[EventDao.id] = it.id ?: throw IllegalArgumentException("Event cannot be saved, the id is null! $it")
                            this[number] = it.number ?: throw IllegalArgumentException("Event cannot be saved, the number is null! $it")
                            this[name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("Event cannot be saved, the name is null! $it")
                            this[active] = it.active ?: throw IllegalArgumentException("Event cannot be saved, the active flag is null! $it")
                            this[revision] = it.revision ?: throw IllegalArgumentException("Event cannot be saved, the revision is null! $it")
                            this[document] = it
                        }
                    }
                    // The revision is saved in the same transaction as the rows, so the rows and
                    // the revision are written together.
                    if (maxRevision != null) Revisions.updateRevision(maxRevision, tableName, db)
                }
            }
            // Progress is reported after the lock is released, once for each page.
            storeConfig.progressTracker?.invoke(Event::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(EventDao) } }
        // The event is fetched before the lock is taken, so the mutex is not held during the
        // network call.
        val event: Event = client.getTicketing().getEvent(id.toString())
        mutex.withLock {
            transaction(db) {
                // The !! below throws when the fetched event lacks number, active or revision.
                if (!storeConfig.keepDeleted && event.active != true) deleteWhere { EventDao.id eq id }
                else {
                    deleteOthersWithNumber(event.number!!, id)
                    // The upsert resolves conflicts on id; a missing name falls back to the id
                    // string.
                    upsert(EventDao.id) {
                        it[EventDao.id] = id
                        it[EventDao.number] = event.number!!
                        it[EventDao.name] = event.name ?: id.toString()
                        it[EventDao.active] = event.active!!
                        it[EventDao.revision] = event.revision!!
                        it[EventDao.document] = event
                    }
                }
            }
        }
    }
}
