/*
 * Keeps a local database table of delivery notes in step with the cloud API, or with another
 * database when one is given. Each row is keyed by UUID and holds the whole note as JSON. `update`
 * reads records page by page, starting after the highest revision already stored. For each page it
 * deletes inactive notes, upserts the rest and records the page's highest revision. `updateById`
 * does the same for a single note. Both first create the table, and each write transaction runs
 * under the per-database mutex from CloudApiStore, so writers on one database go one at a time.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.deliveryNotes
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DeliveryNote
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object DeliveryNoteDao : DocumentDao<DeliveryNote>("delivery_note") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, and the same flag
     * decides whether `update` removes rows with a clashing number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Uses JSONB or plain JSON depending on CloudApiStore.useJsonB; both serialize with
     * CloudApiStore.json.
     */
    override val document: Column<DeliveryNote> =
        if (CloudApiStore.useJsonB) jsonb("document", CloudApiStore.json) else json(
            "document",
            CloudApiStore.json
        )

    override val primaryKey: Table.PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table is created under the mutex before getMaxRevision reads from it.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DeliveryNoteDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum revision of 0 is treated as an initial sync of an empty table.
        val isNotInitialSync = currentMaxRevision != 0L
        // Deleted records are requested unless nothing is stored yet and initializeWithDeleted is
        // off. For example, max revision 0 with the flag off gives false, while max revision 42
        // gives true whatever the flag.
        val includeDeleted =
            if (currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted) false else true
        // Returns early when the cloud reports exactly the stored revision; a null cloudRevision
        // always syncs.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        }
        // Listed table names may carry a schema prefix, so only the part after the last dot is
        // compared.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables() }
                .any { it.substringAfterLast('.') == tableName }) {
            // the source database does not contain this table
            return
        }
        (sourceDb?.let {
            // Rows from the source database are split into pageSize chunks. Each chunk is paired
            // with a ResultList wrapping it, with count set to the chunk size and the other totals
            // set to -1.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize)
                .asFlow().map {
                    it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                }
        } ?: revisionBasedAutoPaging {
            client.deliveryNotes.getDeliveryNotes {
                // The first request starts at currentMaxRevision; later pages use the revision
                // that revisionBasedAutoPaging hands in.
                this.revision = it ?: currentMaxRevision
                this.sort = "revision"
                this.includeDeleted = includeDeleted
                this.size = storeConfig.pageSize
            }
        }).collect { (pageResults, page) ->
            val (toInsert, toDelete) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            // Records without an id are left out of the deletion.
            val deleteIds = toDelete.mapNotNull { it.id }

            // Revisions [5, null, 9] give 9; if all are null or 0 the result is null and the
            // stored revision is left unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0 }?.let { if (it == 0L) null else it }

            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        deleteWhere {
                            id inList deleteIds
                        }
                    }

                    if (toInsert.isNotEmpty()) {
                        // On an initial sync, only notes whose revision is above cloudRevision (or
                        // missing) are cleaned. For example, with cloudRevision 500 a note at 300
                        // is skipped and one at 600 is cleaned. Later syncs clean every note.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove locally stored entries that hold the same number under another id,
                            // so the unique index on the number is not violated by the upsert below.
                            toInsert.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                                .forEach { deliveryNote ->
                                    val deliveryNoteId = deliveryNote.id
                                        ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the id is null! $deliveryNote")
                                    val deliveryNoteNumber = deliveryNote.number
                                        ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the number is null! $deliveryNote")
                                    deleteWhere { (number eq deliveryNoteNumber) and (id neq deliveryNoteId) }
                                }
                        }

                        // A null id, number, active flag or revision throws inside the
                        // transaction, so the page's deletes and revision update are rolled back
                        // with it.
                        batchUpsert(toInsert) { deliveryNote ->
                            this[DeliveryNoteDao.id] = deliveryNote.id
                                ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the id is null! $deliveryNote")
                            this[number] = deliveryNote.number
                                ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the number is null! $deliveryNote")
                            this[name] = deliveryNote.id.toString()
                            this[active] = deliveryNote.active
                                ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the active flag is null! $deliveryNote")
                            this[revision] = deliveryNote.revision
                                ?: throw IllegalArgumentException("DeliveryNote cannot be saved, the revision is null! $deliveryNote")
                            this[document] = deliveryNote
                        }
                    }
                    // The revision is recorded in the same transaction as the page, so it only
                    // advances when the page's rows are written.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // Progress is reported once per page, after the lock is released.
            storeConfig.progressTracker?.invoke(DeliveryNote::class, page, pageResults)
        }
    }

    /**
     * Fetches one note by id and then deletes or upserts it under the same rules as the page sync.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DeliveryNoteDao)
            }
        }
        // The network call runs outside the lock, so other writers on this database are not held
        // up while waiting for it.
        val deliveryNote = client.deliveryNotes.getDeliveryNote(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && deliveryNote.active != true) {
                    deleteWhere { DeliveryNoteDao.id eq id }
                } else {
                    // This step runs whatever uniqueIndexOnNumber is set to. A null number, active
                    // flag or revision fails with NullPointerException and rolls back the
                    // transaction.
                    deleteOthersWithNumber(deliveryNote.number!!, id)
                    // The upsert resolves conflicts on the id column.
                    upsert(DeliveryNoteDao.id) {
                        it[DeliveryNoteDao.id] = id
                        it[DeliveryNoteDao.number] = deliveryNote.number!!
                        it[DeliveryNoteDao.name] = id.toString()
                        it[DeliveryNoteDao.active] = deliveryNote.active!!
                        it[DeliveryNoteDao.revision] = deliveryNote.revision!!
                        it[DeliveryNoteDao.document] = deliveryNote
                    }
                }
            }
        }
    }
}
