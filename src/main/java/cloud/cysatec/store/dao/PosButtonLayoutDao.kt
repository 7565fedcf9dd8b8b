/*
 * Keeps a local table of POS button layouts in step with the cloud API, or with a second database
 * when one is given. update reads the highest revision already stored and streams pages of newer
 * documents. For each page it deletes inactive rows, clears rows that reuse a number under another
 * id, upserts the rest and stores the page's highest revision. updateById refreshes a single
 * document by id. Writes run in transactions that hold the per-database mutex from CloudApiStore,
 * and the table is created before any read or write.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.posButtonLayouts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PosButtonLayout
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

internal object PosButtonLayoutDao: DocumentDao<PosButtonLayout>("pos_button_layout") {
    override val id = uuid("id")
    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is why the
     * update code removes rows with a clashing number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Stores the whole layout as JSONB or JSON, depending on configuration, serialized with
     * CloudApiStore.json.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<PosButtonLayout>("document", CloudApiStore.json) else json<PosButtonLayout>("document", CloudApiStore.json)

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // A single mutex per database serializes table creation and page writes.
        val mutex = CloudApiStore.getMutex(db)

        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PosButtonLayoutDao)
            }
        }

        val maxRevision = getMaxRevision(db)

        // A stored maximum of 0 marks the first import.
        val initialImport = maxRevision == 0L
        // After the first import, deleted documents are always requested so their removals reach
        // the local table. On the first import they are requested only if initializeWithDeleted is
        // set.
        val includeDeleted = maxRevision > 0L || storeConfig.initializeWithDeleted

        // If the cloud revision equals the stored maximum, there is nothing newer to fetch.
        if (cloudRevision != null && cloudRevision == maxRevision) {
            return
        }

        // Table names are compared without a schema prefix. If the source database lacks this
        // table, the copy is skipped.
        if (sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().map { it.substringAfterLast('.') }.any { it == tableName } }) {
            return
        }

        val paging = when {
            // Rows from the source database are cut into pageSize chunks. Each chunk is paired
            // with a ResultList that holds it as data and its size as count.
            sourceDb != null -> getAll(includeDeleted, sourceDb, maxRevision).chunked(storeConfig.pageSize).asFlow().map {
                it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
            }
            else -> revisionBasedAutoPaging { revision ->
                client.posButtonLayouts.getPosButtonLayouts {
                    // revisionBasedAutoPaging supplies the revision for the next request. When it
                    // passes null, the local maximum is used.
                    this.revision = revision ?: maxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        paging.collect { (content, page) ->
            val (filteredContent, deletedContent) = content.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = deletedContent.mapNotNull { it.id }
            // For example, revisions [3, null, 7] give 7. If all revisions are null or 0, the
            // result is null and no revision is written.
            val currentMaxRevision = content.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

            // The deletes, upserts and revision update share one transaction, so the stored
            // revision only advances together with the page's rows.
            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        deleteWhere {
                            this.id inList deleteIds
                        }
                    }

                    if (filteredContent.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Drop rows that hold the same number under a different id before upserting
                            filteredContent.filter {
                                // On the first import, only rows newer than cloudRevision get the
                                // number sweep; a null revision counts as newest. With
                                // cloudRevision 100, a row at 50 is skipped and a row at 150 is
                                // swept. On later syncs every row is swept.
                                !initialImport || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0)
                            }.forEach {
                                val id = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                                val number = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }

                                deleteWhere {
                                    this.number eq number and (this@PosButtonLayoutDao.id neq id)
                                }
                            }
                        }

                        // Conflicts are resolved on the primary key id.
                        batchUpsert(filteredContent) {
                            this[this@PosButtonLayoutDao.id] = requireNotNull(it.id) { "PosButtonLayout cannot be saved, the id is null! $it" }
                            this[number] = requireNotNull(it.number) { "PosButtonLayout cannot be saved, the number is null! $it" }
                            // A missing name falls back to the id as a string.
                            this[name] = requireNotNull(it.name ?: it.id?.toString()) { "PosButtonLayout cannot be saved, the name is null! $it" }
                            this[active] = requireNotNull(it.active) { "PosButtonLayout cannot be saved, the active flag is null! $it" }
                            this[this@PosButtonLayoutDao.revision] = requireNotNull(it.revision) { "PosButtonLayout cannot be saved, the revision is null! $it" }
                            this[document] = it
                        }
                    }

                    currentMaxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // Runs after the transaction for each page, with the full page including deleted
            // documents.
            storeConfig.progressTracker?.invoke(PosButtonLayout::class, page, content)
        }
    }

    /**
     * Fetches one layout from the API and either deletes it locally or upserts it, using the same
     * active and keepDeleted rules as update. It does not touch the stored revision.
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
                SchemaUtils.create(PosButtonLayoutDao)
            }
        }

        // The network call is made outside the mutex, so other writers are not blocked while it
        // waits.
        val document = client.posButtonLayouts.getPosButtonLayout(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && document.active != true) {
                    deleteWhere {
                        (this@PosButtonLayoutDao.id eq id)
                    }
                } else {
                    deleteOthersWithNumber(document.number!!, id)
                    // Conflicts are resolved on id.
                    upsert(this@PosButtonLayoutDao.id) {
                        it[this@PosButtonLayoutDao.id] = id
                        it[number] = document.number!!
                        it[name] = document.name ?: id.toString()
                        it[active] = document.active!!
                        it[revision] = document.revision!!
                        it[this@PosButtonLayoutDao.document] = document
                    }
                }
            }
        }

    }
}
