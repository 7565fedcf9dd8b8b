/*
 * Keeps a local Exposed table of receipt layout configurations in step with the cloud API, or
 * copies it from another database. `update` creates the table, compares the local maximum revision
 * with the cloud revision, and then streams pages. It reads these either from the API, sorted by
 * revision, or as chunks of rows from `sourceDb`. Each page is split into rows to upsert and ids
 * to delete, then written in one transaction together with the new stored revision. `updateById`
 * refreshes a single record the same way. All table creation and writes hold the mutex that
 * `CloudApiStore.getMutex` returns for `db`.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.receiptLayoutConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ReceiptLayoutConfiguration
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
import kotlin.sequences.chunked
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
import java.util.UUID

public object ReceiptLayoutConfigurationDao :
    DocumentDao<ReceiptLayoutConfiguration>(tableName = "receipt_layout_configuration") {

    public override val id: Column<UUID> = uuid("id")
    /**
     * The index is unique only when `CloudApiStore.uniqueIndexOnNumber` is set, which is why
     * `update` deletes rows that share a number before upserting.
     */
    public override val number: Column<String> = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    public override val name: Column<String> = varchar("name", 255).index()
    public override val active: Column<Boolean> = bool("active").index()
    public override val revision: Column<Long> = long("revision").index()
    /**
     * The whole object is serialized with `CloudApiStore.json`, as `jsonb` or plain `json`
     * depending on `CloudApiStore.useJsonB`.
     */
    public override val document: Column<ReceiptLayoutConfiguration> = if (CloudApiStore.useJsonB) {
        jsonb("document", CloudApiStore.json)
    } else {
        json("document", CloudApiStore.json)
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    public override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database,
                                       cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db = db) { SchemaUtils.create(ReceiptLayoutConfigurationDao) }
        }
        // A local revision of `0L` is treated as the initial sync.
        val localRevision = getMaxRevision(db)
        val isNotInitialSync = localRevision != 0L
        // After the first sync, deleted entries are always requested so that removals in the cloud
        // reach the local table.
        val includeDeleted = localRevision > 0L || storeConfig.initializeWithDeleted

        // A null `cloudRevision` never equals the local value, so the sync always runs in that
        // case.
        if (cloudRevision == localRevision) {
            return
        }

        // Nothing to copy when the source database does not contain this table
        if (sourceDb != null && !transaction(sourceDb) {
                // Table names may carry a schema prefix, so only the part after the last dot is
                // compared.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }) {
            return
        }

        val pages = if (sourceDb != null) {
            getAll(includeDeleted = includeDeleted, db = sourceDb, revision = localRevision)
                .chunked(storeConfig.pageSize).asFlow().map {
                    // This `ResultList` carries only the chunk and its count; its other fields are
                    // `-1` or empty.
                    it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                }
        } else {
            // The first call gets a null `lastRevision` and starts from `localRevision`; later
            // calls continue from the revision the pager passes in.
            revisionBasedAutoPaging { lastRevision: Long? ->
                client.receiptLayoutConfigurations.getReceiptLayoutConfigurations {
                    revision = lastRevision ?: localRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        pages.collect { (pageResults, page) ->
            // Inactive entries are stored only when deleted entries are kept, otherwise they are removed
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // Null revisions count as `0`; if the page's maximum is `0`, the stored revision is
            // left unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db = db) {
                    if (deletedIds.isNotEmpty()) {
                        deleteWhere { ReceiptLayoutConfigurationDao.id inList deletedIds }
                    }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove other rows holding the same number so the unique index is not violated
                            list.filter {
                                // On the initial sync, only entries newer than `cloudRevision` get
                                // the duplicate cleanup. For example, with `cloudRevision` 50, an
                                // entry at revision 40 is skipped, while one with a null revision
                                // counts as `Long.MAX_VALUE` and is kept.
                                isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                            }.forEach { item ->
                                val itemId = requireNotNull(item.id) {
                                    "ReceiptLayoutConfiguration cannot be saved, the id is null! $item"
                                }
                                val itemNumber = requireNotNull(item.number) {
                                    "ReceiptLayoutConfiguration cannot be saved, the number is null! $item"
                                }
                                // This deletes any row holding the same number under a different
                                // id, so the upsert below cannot break the unique index.
                                deleteWhere {
                                    (ReceiptLayoutConfigurationDao.number eq itemNumber) and
                                        (ReceiptLayoutConfigurationDao.id neq itemId)
                                }
                            }
                        }
                        // A null required field throws `IllegalArgumentException` inside the
                        // transaction, so nothing from this page is committed.
                        batchUpsert(list) {
                            this[ReceiptLayoutConfigurationDao.id] = requireNotNull(it.id) {
                                "ReceiptLayoutConfiguration cannot be saved, the id is null! $it"
                            }
                            this[ReceiptLayoutConfigurationDao.number] = requireNotNull(it.number) {
                                "ReceiptLayoutConfiguration cannot be saved, the number is null! $it"
                            }
                            // When the name is missing, the id's string form is stored instead.
                            this[ReceiptLayoutConfigurationDao.name] = requireNotNull(it.name ?: it.id?.toString()) {
                                "ReceiptLayoutConfiguration cannot be saved, the name is null! $it"
                            }
                            this[ReceiptLayoutConfigurationDao.active] = requireNotNull(it.active) {
                                "ReceiptLayoutConfiguration cannot be saved, the active flag is null! $it"
                            }
                            this[ReceiptLayoutConfigurationDao.revision] = requireNotNull(it.revision) {
                                "ReceiptLayoutConfiguration cannot be saved, the revision is null! $it"
                            }
                            this[ReceiptLayoutConfigurationDao.document] = it
                        }
                    }
                    // The revision is saved in the same transaction as the rows, so a failed page
                    // leaves the stored revision unchanged.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }
            // The tracker is called after the lock is released, once for each page.
            storeConfig.progressTracker?.invoke(ReceiptLayoutConfiguration::class, page, pageResults)
        }
    }

    public override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database,
                                           id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db = db) { SchemaUtils.create(ReceiptLayoutConfigurationDao) }
        }
        // The fetch happens outside the lock, so the network call does not block other writers on
        // this database.
        val element = client.receiptLayoutConfigurations.getReceiptLayoutConfiguration(id.toString())
        mutex.withLock {
            transaction(db = db) {
                // An entry whose `active` is null counts as inactive here.
                if (!storeConfig.keepDeleted && element.active != true) {
                    deleteWhere { ReceiptLayoutConfigurationDao.id eq id }
                } else {
                    // Unlike in `update`, this call happens whatever `uniqueIndexOnNumber` is set
                    // to. A null number throws `NullPointerException` before anything is written.
                    deleteOthersWithNumber(element.number!!, id)
                    upsert(ReceiptLayoutConfigurationDao.id) {
                        it[ReceiptLayoutConfigurationDao.id] = id
                        it[number] = element.number!!
                        // The name falls back to the id string, the same as in `update`.
                        it[name] = element.name ?: id.toString()
                        it[active] = element.active!!
                        it[revision] = element.revision!!
                        it[document] = element
                    }
                }
            }
        }
    }
}
