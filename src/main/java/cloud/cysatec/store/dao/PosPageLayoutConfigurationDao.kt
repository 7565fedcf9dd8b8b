/*
 * Mirrors POS page layout configuration documents into a local Exposed table. Each row is keyed by
 * UUID, has indexed number, name, active flag and revision columns, and stores the whole document
 * as JSON or JSONB. update reads documents either from another database or from the cloud API,
 * paging by revision and starting from the highest revision stored locally. It applies each page
 * in one locked transaction that removes inactive documents, upserts the rest and records the
 * page's highest revision. updateById refreshes one document the same way, and both methods first
 * create the table under the same per-database mutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.posPageLayoutConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PosPageLayoutConfiguration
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

object PosPageLayoutConfigurationDao : DocumentDao<PosPageLayoutConfiguration>("pos_page_layout_configuration") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why the
     * sync paths delete other rows with the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    override val primaryKey: PrimaryKey get() = PrimaryKey(id)
    /**
     * JSONB or plain JSON is chosen once, when the object is first initialized.
     */
    override val document: Column<PosPageLayoutConfiguration> = if (CloudApiStore.useJsonB) {
        jsonb<PosPageLayoutConfiguration>("document", CloudApiStore.json)
    } else {
        json<PosPageLayoutConfiguration>("document", CloudApiStore.json)
    }

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // Creating the table under the mutex keeps schema creation serialized with the writes that
        // use the same lock.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PosPageLayoutConfigurationDao)
            }
        }
        val maxRevision = getMaxRevision(db)
        // A max revision of 0 is treated as the initial sync. On that sync, deleted documents are
        // requested only if initializeWithDeleted is set; on later syncs they are always requested
        // so that deletions reach the delete path.
        val isNotInitialSync = maxRevision != 0L
        val includeDeleted = maxRevision > 0 || storeConfig.initializeWithDeleted

        // If the cloud reports the same revision as the local maximum, there is nothing new to
        // sync.
        if (cloudRevision != null && cloudRevision == maxRevision) return

        // Table names are compared after dropping any schema prefix. If the source database lacks
        // this table, there is nothing to copy.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) return

        val flow = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, maxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                // The source database has no paging metadata, so -1 marks unknown values
                .map { it to ResultList<PosPageLayoutConfiguration>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { revision ->
                client.posPageLayoutConfigurations.getPosPageLayoutConfigurations {
                    // When the paging helper passes no revision, the request starts from the local
                    // maxRevision.
                    this.revision = revision ?: maxRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }
        flow.collect { (pageResults, pageResultList) ->
            val (toUpsert, toDelete) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val toDeleteIds = toDelete.mapNotNull { it.id }
            // Null revisions count as 0. If the result is 0, it becomes null and the stored
            // revision is left unchanged.
            val maxRevisionResult = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                // Deletes, upserts and the revision update share one transaction, so the recorded
                // revision advances only together with the page's rows.
                transaction(db) {
                    if (toDeleteIds.isNotEmpty()) {
                        PosPageLayoutConfigurationDao.deleteWhere { PosPageLayoutConfigurationDao.id inList toDeleteIds }
                    }
                    if (toUpsert.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // This frees the unique number for the incoming id. During the initial
                            // sync, only items above cloudRevision are checked, and a null
                            // revision always passes. For example, with cloudRevision 50, an item
                            // at revision 40 is skipped and one at 60 is checked.
                            for (item in toUpsert.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }) {
                                val id = requireNotNull(item.id) { "Attendance cannot be saved, the id is null! $item" }
                                val number = requireNotNull(item.number) { "Attendance cannot be saved, the number is null! $item" }
                                PosPageLayoutConfigurationDao.deleteWhere { (PosPageLayoutConfigurationDao.number eq number) and (PosPageLayoutConfigurationDao.id neq id) }
                            }
                        }
                        // Any null required field throws IllegalArgumentException, which aborts
                        // the whole page's transaction. A missing name falls back to the id
                        // string.
                        PosPageLayoutConfigurationDao.batchUpsert(toUpsert) { entry ->
                            this[PosPageLayoutConfigurationDao.id] = requireNotNull(entry.id) { "PosPageLayoutConfiguration cannot be saved, the id is null! $entry" }
                            this[PosPageLayoutConfigurationDao.number] = requireNotNull(entry.number) { "PosPageLayoutConfiguration cannot be saved, the number is null! $entry" }
                            this[PosPageLayoutConfigurationDao.name] = requireNotNull(entry.name ?: entry.id?.toString()) { "PosPageLayoutConfiguration cannot be saved, the name is null! $entry" }
                            this[PosPageLayoutConfigurationDao.active] = requireNotNull(entry.active) { "PosPageLayoutConfiguration cannot be saved, the active flag is null! $entry" }
                            this[PosPageLayoutConfigurationDao.revision] = requireNotNull(entry.revision) { "PosPageLayoutConfiguration cannot be saved, the revision is null! $entry" }
                            this[PosPageLayoutConfigurationDao.document] = entry
                        }
                    }
                    maxRevisionResult?.let {
                        Revisions.updateRevision(it, tableName, db)
                    }
                }
            }
            // Progress is reported after the lock is released. Pages from a source database carry
            // -1 for their unknown paging values.
            storeConfig.progressTracker?.invoke(PosPageLayoutConfiguration::class, pageResultList, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PosPageLayoutConfigurationDao)
            }
        }
        // The document is fetched before taking the lock, so the network call does not hold the
        // mutex.
        val document = client.posPageLayoutConfigurations.getPosPageLayoutConfiguration(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && document.active != true) {
                    PosPageLayoutConfigurationDao.deleteWhere { PosPageLayoutConfigurationDao.id eq id }
                } else {
                    // A null number, active or revision throws NullPointerException inside the
                    // transaction, so nothing is written.
                    deleteOthersWithNumber(document.number!!, id)
                    // Conflicts are resolved on id, so an existing row is overwritten.
                    PosPageLayoutConfigurationDao.upsert(PosPageLayoutConfigurationDao.id) {
                        it[PosPageLayoutConfigurationDao.id] = id
                        it[number] = document.number!!
                        it[name] = document.name ?: id.toString()
                        it[active] = document.active!!
                        it[revision] = document.revision!!
                        it[PosPageLayoutConfigurationDao.document] = document
                    }
                }
            }
        }
    }
}
