/*
 * Mirrors language records from a cloud API, or from another database, into a local Exposed table
 * keyed by id. A sync creates the table under a per-database mutex, reads the local maximum
 * revision and pages through records from that revision on. Each page deletes inactive entries
 * unless deleted ones are kept, upserts the rest with the full document stored as JSON, and
 * records the page's highest revision. updateById refreshes a single record the same way. Every
 * write to the target database runs while holding that database's mutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getLanguages
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Language
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import kotlin.sequences.chunked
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

object LanguageDao : DocumentDao<Language>("language") {
    override val id = uuid("id")
    /**
     * The number index is unique only when CloudApiStore.uniqueIndexOnNumber is set, and the same
     * flag turns on the conflicting-number deletes in update.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is chosen once, when this object is first initialized, so later changes to
     * useJsonB have no effect on it.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<Language>("document", CloudApiStore.json)
    } else {
        json<Language>("document", CloudApiStore.json)
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // Table creation holds the same mutex as the page writes, so it is serialized with other
        // writes to this database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(LanguageDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A maximum revision of zero marks the first sync, which changes only the unique-number
        // cleanup filter below.
        val isNotInitialSync = currentMaxRevision != 0L
        // After something has been synced, deleted records are always requested so their removal
        // can reach the local table. On a first sync they are requested only if
        // initializeWithDeleted is set.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // A null cloudRevision never matches here, so the sync always proceeds.
        if (cloudRevision == currentMaxRevision) {
            return
        }
        // Table names are compared without any schema prefix, and a source database lacking this
        // table skips the sync.
        if (sourceDb != null && !transaction(sourceDb) { tableName in SchemaUtils.listTables().map { it.substringAfterLast('.') } }) {
            return
        }
        val languages = if (sourceDb != null) {
            // Each chunk is paired with a ResultList carrying just that data and its count, so
            // both sources give the collector the same pairs of items and page.
            getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { revisionBound ->
                client.getLanguages().getLanguages {
                    // The first request starts at the local maximum revision, and later pages use
                    // the bound supplied by revisionBasedAutoPaging.
                    this.revision = revisionBound ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        languages.collect { (pageResults, page) ->
            val toSaveAndDelete = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val toDelete = toSaveAndDelete.second.mapNotNull { it.id }
            // Missing revisions count as 0, and an empty or all-zero page yields null, so the
            // stored revision stays unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (toDelete.isNotEmpty()) {
                        deleteWhere { id inList toDelete }
                    }
                    if (toSaveAndDelete.first.isNotEmpty()) {
                        // After the first sync every saved entity is checked. During the first
                        // sync only entities newer than cloudRevision are checked, and a missing
                        // revision counts as newer.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // unique number constraint requires deleting conflicting entities that possibly have a new id
                            toSaveAndDelete.first.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { entity ->
                                val entityId = requireNotNull(entity.id) { "Attendance cannot be saved, the id is null! $entity" }
                                val entityNumber = requireNotNull(entity.number) { "Attendance cannot be saved, the number is null! $entity" }
                                deleteWhere { (number eq entityNumber) and (id neq entityId) }
                            }
                        }
                        batchUpsert(toSaveAndDelete.first) { language ->
                            this[LanguageDao.id] = requireNotNull(language.id) { "Language cannot be saved, the id is null! $language" }
                            this[LanguageDao.number] = requireNotNull(language.number) { "Language cannot be saved, the number is null! $language" }
                            this[LanguageDao.name] = requireNotNull(language.name ?: language.id?.toString()) { "Language cannot be saved, the name is null! $language" }
                            this[LanguageDao.active] = requireNotNull(language.active) { "Language cannot be saved, the active flag is null! $language" }
                            this[LanguageDao.revision] = requireNotNull(language.revision) { "Language cannot be saved, the revision is null! $language" }
                            this[LanguageDao.document] = language
                        }
                    }
                    // The revision is written in the same transaction as the page's rows, so a
                    // page that fails does not advance it.
                    if (maxRevision != null) {
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }
            // Progress is reported once per page, after the lock is released.
            storeConfig.progressTracker?.invoke(Language::class, page, pageResults)
        }
    }

    /**
     * Fetches one language and either upserts it or deletes it locally. The stored revision is
     * never touched.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(LanguageDao)
            }
        }
        val entity = client.getLanguages().getLanguage(id.toString())
        mutex.withLock {
            transaction(db) {
                // Deletes when active is not true and deleted entities aren't kept.
                if (storeConfig.keepDeleted || entity.active == true) {
                    deleteOthersWithNumber(entity.number!!, id)
                    // The row is keyed by the id argument rather than entity.id. Any null required
                    // field throws and aborts the transaction.
                    upsert(LanguageDao.id) {
                        it[LanguageDao.id] = id
                        it[number] = entity.number!!
                        it[name] = entity.name ?: id.toString()
                        it[active] = entity.active!!
                        it[revision] = entity.revision!!
                        it[document] = entity
                    }
                } else {
                    deleteWhere { LanguageDao.id eq id }
                }
            }
        }
    }
}
