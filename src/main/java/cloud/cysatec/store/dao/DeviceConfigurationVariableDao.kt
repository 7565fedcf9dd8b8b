/*
 * Mirrors device configuration variables from the cloud API, or from another database's table of
 * the same name, into a local Exposed table that keeps indexed columns plus the full object as a
 * JSON document. update pulls records in revision order page by page, deletes the inactive ones,
 * upserts the rest and records the highest revision seen, so the next run resumes from there.
 * updateById refreshes one record by id. Both methods create the table first and hold the mutex
 * that CloudApiStore hands out for the database around every write.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getDeviceConfigurationVariables
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.DeviceConfigurationVariable
import cloud.cysatec.model.ResultList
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
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

object DeviceConfigurationVariableDao : DocumentDao<DeviceConfigurationVariable>("device_configuration_variable") {

    /**
     * The record id is the primary key, so upserts match rows by id.
     */
    override val id: Column<UUID> = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set; in that case update
     * and updateById first remove other rows holding the same number.
     */
    override val number: Column<String> = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * The column type is chosen once, when the object is initialised, from CloudApiStore.useJsonB;
     * both variants serialise with CloudApiStore.json.
     */
    override val document: Column<DeviceConfigurationVariable> = if (CloudApiStore.useJsonB) {
        jsonb<DeviceConfigurationVariable>("document", CloudApiStore.json)
    } else {
        json<DeviceConfigurationVariable>("document", CloudApiStore.json)
    }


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
                SchemaUtils.create(DeviceConfigurationVariableDao)
            }
        }
        // The local high-water mark; 0 is taken to mean a first sync into an empty table.
        val maxRevision = getMaxRevision(db)
        val isNotInitialSync = maxRevision != 0L
        // Later syncs always request deleted records so that deletions reach the local copy; a
        // first sync requests them only if the config asks for it.
        val includeDeleted = maxRevision > 0 || storeConfig.initializeWithDeleted
        // The local table is already at the cloud revision, so there is nothing to fetch.
        if (cloudRevision != null && cloudRevision == maxRevision) {
            return
        }
        if (sourceDb != null) {
            val shouldCopy = transaction(sourceDb) {
                // Table names are compared without any schema prefix, so a source table named
                // "x.device_configuration_variable" still matches.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!shouldCopy) return
        }

        val flow = if (sourceDb != null) {
            DeviceConfigurationVariableDao.getAll(
                includeDeleted = includeDeleted,
                db = sourceDb,
                revision = maxRevision,
            ).chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                client.getDeviceConfigurationVariables().getDeviceConfigurationVariables {
                    // The first request starts at the local maximum; later pages use the revision
                    // passed in by the paging helper.
                    this.revision = revision ?: maxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (content, page) ->
            val (deletedIds, list) = content.partition {
                it.active == true || storeConfig.keepDeleted
            }.let {
                val (active, inactive) = it
                inactive.mapNotNull { it.id } to active
            }
            // A null revision counts as 0, and a result of 0 or an empty page leaves the stored
            // revision unchanged; revisions 5, null and 9 give 9.
            val newMaxRevision = content.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

            // Deletes, upserts and the revision update share one transaction, so a failure rolls
            // all of them back and the stored revision does not advance past records that were not
            // written.
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) {
                        DeviceConfigurationVariableDao.deleteWhere { DeviceConfigurationVariableDao.id inList deletedIds }
                    }
                    if (list.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Delete entries with the same number but a different id
                            list
                                .filter {
                                    // On a first sync, the only records checked for number clashes
                                    // are those newer than cloudRevision, and a missing revision
                                    // always passes; with cloudRevision 100, a record at revision
                                    // 80 is skipped.
                                    isNotInitialSync || (it.revision
                                        ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                                }.forEach {
                                    val id = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                    val number = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                                    DeviceConfigurationVariableDao.deleteWhere {
                                        (DeviceConfigurationVariableDao.number eq number) and (DeviceConfigurationVariableDao.id neq id)
                                    }
                                }
                        }
                        // A null id, number, active flag or revision throws here, which aborts the
                        // transaction for the whole page.
                        DeviceConfigurationVariableDao.batchUpsert(list) {
                            this[DeviceConfigurationVariableDao.id] = requireNotNull(it.id) { "DeviceConfigurationVariable cannot be saved, the id is null! $it" }
                            this[DeviceConfigurationVariableDao.number] = requireNotNull(it.number) { "DeviceConfigurationVariable cannot be saved, the number is null! $it" }
                            // A missing name falls back to the id as text.
                            this[DeviceConfigurationVariableDao.name] = requireNotNull(it.name ?: it.id?.toString()) { "DeviceConfigurationVariable cannot be saved, the name is null! $it" }
                            this[DeviceConfigurationVariableDao.active] = requireNotNull(it.active) { "DeviceConfigurationVariable cannot be saved, the active flag is null! $it" }
                            this[DeviceConfigurationVariableDao.revision] = requireNotNull(it.revision) { "DeviceConfigurationVariable cannot be saved, the revision is null! $it" }
                            this[DeviceConfigurationVariableDao.document] = it
                        }
                    }
                    if (newMaxRevision != null) Revisions.updateRevision(
                        newMaxRevision,
                        DeviceConfigurationVariableDao.tableName,
                        db
                    )
                }
            }
            // Called only after the page's transaction has committed.
            storeConfig.progressTracker?.invoke(DeviceConfigurationVariable::class, page, content)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(DeviceConfigurationVariableDao)
            }
        }
        // The record is fetched before the lock is taken, so the network call does not block other
        // writers on this database.
        val item = client.getDeviceConfigurationVariables().getDeviceConfigurationVariable(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && item.active != true) {
                    DeviceConfigurationVariableDao.deleteWhere { DeviceConfigurationVariableDao.id eq id }
                } else {
                    // A null number, active flag or revision makes the double-bang operator throw
                    // inside the transaction, which then writes nothing.
                    deleteOthersWithNumber(item.number!!, id)
                    DeviceConfigurationVariableDao.upsert(
                        DeviceConfigurationVariableDao.id,
                    ) {
                        it[DeviceConfigurationVariableDao.id] = id
                        it[number] = item.number!!
                        it[name] = item.name ?: id.toString()
                        it[active] = item.active!!
                        it[revision] = item.revision!!
                        it[document] = item
                    }
                }
            }
        }
    }

}
