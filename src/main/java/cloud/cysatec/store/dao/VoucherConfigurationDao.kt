/*
 * Mirrors voucher configuration documents from the cloud API, or from another database, into a
 * local table keyed by id. The number, name, active flag and revision are kept as indexed columns
 * next to the full serialized document. update reads the highest stored revision and pulls pages
 * of newer items. For each page it deletes the inactive ones unless deleted items are kept,
 * upserts the rest and records the page's highest revision, so the next run resumes from there.
 * updateById refreshes a single item from the client, and every write, including the table
 * creation that must come first, runs under the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getVoucherConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.VoucherConfiguration
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

object VoucherConfigurationDao: DocumentDao<VoucherConfiguration>("voucher_configuration") {

    override val id = uuid("id")
    /**
     * Uniqueness depends on CloudApiStore.uniqueIndexOnNumber; when it is set, other rows sharing
     * a number must be removed before writing, as the loop in update does.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed when the object is initialised: jsonb if CloudApiStore.useJsonB is
     * set, plain json otherwise, both using the CloudApiStore.json serializer.
     */
    override val document: Column<VoucherConfiguration> = if (CloudApiStore.useJsonB) { jsonb(
                "document",
            { CloudApiStore.json.encodeToString(VoucherConfiguration.serializer(), it) },
            { CloudApiStore.json.decodeFromString(VoucherConfiguration.serializer(), it) }
        ) } else { json(
            "document",
            { CloudApiStore.json.encodeToString(VoucherConfiguration.serializer(), it) },
            { CloudApiStore.json.decodeFromString(VoucherConfiguration.serializer(), it) }
        )}

    override val primaryKey = PrimaryKey(id)
    
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        // Creating the table must come before getMaxRevision, which reads this table.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@VoucherConfigurationDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 is treated as a first sync; after that, deleted items are always
        // requested so that deletions since the last revision reach the local table.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted: Boolean = (currentMaxRevision > 0L || storeConfig.initializeWithDeleted)
        // Equal revisions mean nothing new to fetch; a null cloudRevision never matches, so the
        // sync goes on.
        if (cloudRevision == currentMaxRevision) return
        // Copying from sourceDb ends quietly when it has no table of this name, comparing only the
        // text after the last dot so schema-qualified names match.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == this@VoucherConfigurationDao.tableName } }) return

        // Both branches yield pairs of an item list and a ResultList, so the collector below
        // treats database chunks and API pages alike.
        val flow = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow().map { it to ResultList<VoucherConfiguration>(-1, mapOf(), null, -1, it, it.size, -1) }
        } else {
            // A null revision from the pager falls back to currentMaxRevision, so the first page
            // starts after what is already stored.
            revisionBasedAutoPaging { client.getVoucherConfigurations().getVoucherConfigurations { revision = it?: currentMaxRevision; sort = "revision"; this.includeDeleted = includeDeleted; size = storeConfig.pageSize } }
        }

        flow.collect {
            // With keepDeleted every item lands in list and nothing is deleted; otherwise only
            // items whose active is exactly true are kept.
            val (list, deleted) = it.first.partition { item -> item.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { item -> item.id }
            // Null revisions count as 0, and a page maximum of 0 becomes null so the stored
            // revision is not moved; revisions 5, null and 9 give 9.
            val maxRevision = it.first.maxOfOrNull { item -> item.revision?: 0 }?.takeIf { rev -> rev != 0L }
            mutex.withLock {
                transaction(db) {
                    // The deletes, upserts and revision update of one page commit together in this
                    // transaction.
                    if (deletedIds.isNotEmpty()) deleteWhere { id inList deletedIds }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // remove other rows holding the same number before the incoming rows are written
                            list.filter { isNotInitialSync || (it.revision?: Long.MAX_VALUE) > (cloudRevision?: 0) }.forEach { item ->
                                val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                // On a first sync with cloudRevision 100, an item at revision 40
                                // is skipped by the filter above and one at 120 is checked; a null
                                // revision counts as Long.MAX_VALUE and is always checked.
                                val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                deleteWhere { (number eq itemNumber) and (id neq itemId) }
                            }
                        }
                        batchUpsert(list) { item ->
                            this[VoucherConfigurationDao.id] = item.id ?: throw IllegalArgumentException("VoucherConfiguration cannot be saved, the id is null! $item")
                            this[number] = item.number ?: throw IllegalArgumentException("VoucherConfiguration cannot be saved, the number is null! $item")
                            // A missing name falls back to the id's text.
                            this[name] = item.name ?: item.id?.toString() ?: throw IllegalArgumentException("VoucherConfiguration cannot be saved, the name is null! $item")
                            this[active] = item.active ?: throw IllegalArgumentException("VoucherConfiguration cannot be saved, the active flag is null! $item")
                            this[revision] = item.revision ?: throw IllegalArgumentException("VoucherConfiguration cannot be saved, the revision is null! $item")
                            this[document] = item
                        }
                    }
                    if (maxRevision != null) Revisions.updateRevision(maxRevision, tableName, db)
                }
            }
            // Progress is reported after the lock is released, once per page, with the ResultList
            // and its items.
            storeConfig.progressTracker?.let { tracker -> tracker(VoucherConfiguration::class, it.second, it.first) }
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@VoucherConfigurationDao)
            }
        }
        val voucherConfiguration = client.getVoucherConfigurations().getVoucherConfiguration(id.toString())
        mutex.withLock {
            transaction(db) {
                // An upsert throws if number, active or revision is null.
                if (!storeConfig.keepDeleted && voucherConfiguration.active != true) {
                    deleteWhere { this@VoucherConfigurationDao.id eq id }
                } else {
                    // This runs whether or not the number index is unique, unlike in update.
                    deleteOthersWithNumber(voucherConfiguration.number!!, id)
                    // The conflict target is id, so an existing row for this id is overwritten.
                    upsert(this@VoucherConfigurationDao.id) {
                        it[this.id] = id
                        it[number] = voucherConfiguration.number!!
                        it[name] = voucherConfiguration.name ?: id.toString()
                        it[active] = voucherConfiguration.active!!
                        it[revision] = voucherConfiguration.revision!!
                        it[document] = voucherConfiguration
                    }
                }
            }
        }
    }
}
