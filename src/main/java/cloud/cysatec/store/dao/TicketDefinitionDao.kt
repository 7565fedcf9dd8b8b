/*
 * Keeps a local Exposed table of ticket definitions in step with the cloud ticketing API. `update`
 * creates the table and reads the highest stored revision. It then pulls pages either from a
 * source database or from the API, and for each page deletes rows to be dropped, clears number
 * clashes, batch-upserts the rest and records the page's top revision. `updateById` applies the
 * same keep-or-delete rule to one fetched definition. Schema creation and every write run under
 * the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.getTicketing
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.TicketDefinition
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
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
import java.util.UUID

/**
 * One row per ticket definition keyed by `id`, with indexed lookup columns beside the full
 * serialized document.
 */
object TicketDefinitionDao : DocumentDao<TicketDefinition>("ticket_definition") {
    override val id = uuid("id")
    /**
     * The number column is unique only when `uniqueIndexOnNumber` is set, which is why updates
     * remove other rows holding the same number before upserting.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Picks `jsonb` or `json` once, when the object initializes; both store the whole
     * TicketDefinition through `CloudApiStore.json`.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb("document", CloudApiStore.json, TicketDefinition.serializer())
    } else {
        json("document", CloudApiStore.json, TicketDefinition.serializer())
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
        // Table creation takes the same lock as the writes below, so it is serialized with them on
        // the same database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(TicketDefinitionDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of zero marks the first sync, which narrows the number clean-up further
        // down.
        val isNotInitialSync = currentMaxRevision != 0L
        // Once any revision is stored, deleted definitions are always requested so that removals
        // since the last sync reach the local table; a first sync includes them only when
        // `initializeWithDeleted` is set.
        val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted

        // If the revision from the cloud is the same as currently in the database,
        // then there is no work to do.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) {
            return
        }
        // Stops when the source database lacks this table; the schema prefix is stripped before
        // comparing, so "public.ticket_definition" matches "ticket_definition".
        if (sourceDb != null && transaction(sourceDb) { SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName } }) {
            return
        }

        val chunks = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map {
                    // Each chunk of at most `pageSize` rows is wrapped in a ResultList holding the
                    // chunk and its size, so collection sees the same pair shape as the API path.
                    it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
                }
        } else {
            revisionBasedAutoPaging { revision ->
                client.getTicketing().getTicketDefinitions {
                    // The first request starts at the stored maximum revision when paging supplies
                    // none, with results sorted by revision.
                    this.revision = revision ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }

        chunks.collect { (pageResults, page) ->

            val (realUpserts, deletes) = pageResults.partition {
                // With `keepDeleted` every row is upserted; otherwise only rows whose active flag
                // is true are kept, and those with false or null active are deleted.
                it.active == true || storeConfig.keepDeleted
            }

            // An empty page gives null, and a maximum of 0 is also turned into null, so the stored
            // revision is never written as 0.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

            val deleteIds = deletes.mapNotNull { it.id }

            // Deletes, number clean-up, upserts and the revision update share one transaction, so
            // the stored revision advances only together with the page's rows.
            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        deleteWhere {
                            id inList deleteIds
                        }
                    }
                    if (realUpserts.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first sync only rows newer than `cloudRevision` are checked,
                            // and a null revision counts as newest; with `cloudRevision` 500,
                            // revision 300 is skipped while 600 clears other ids holding its
                            // number.
                            val deleteCandidates = realUpserts
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                            // Remove other rows holding the same number so the unique index is not violated
                            deleteCandidates.forEach {
                                val elementId = requireNotNull(it.id) {
                                    "Attendance cannot be saved, the id is null! $it"
                                }
                                val elementNumber = requireNotNull(it.number) {
                                    "Attendance cannot be saved, the number is null! $it"
                                }
                                deleteWhere {
                                    (number eq elementNumber).and(id neq elementId)
                                }
                            }
                        }

                        // Upserts on the primary key; a missing id, number, active flag or
                        // revision throws IllegalArgumentException, which aborts the whole page's
                        // transaction.
                        batchUpsert(realUpserts) {
                            this[TicketDefinitionDao.id] = requireNotNull(it.id) {
                                "TicketDefinition cannot be saved, the id is null! $it"
                            }
                            this[number] = requireNotNull(it.number) {
                                "TicketDefinition cannot be saved, the number is null! $it"
                            }
                            // The name falls back to the id's string form.
                            this[name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException(
                                "TicketDefinition cannot be saved, the name is null! $it"
                            )
                            this[active] = requireNotNull(it.active) {
                                "TicketDefinition cannot be saved, the active flag is null! $it"
                            }
                            this[revision] = requireNotNull(it.revision) {
                                "TicketDefinition cannot be saved, the revision is null! $it"
                            }
                            this[document] = it
                        }
                    }
                    if (maxRevision != null) {
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }

            // The tracker is called only after the page's transaction has finished.
            storeConfig.progressTracker?.invoke(TicketDefinition::class, page, pageResults)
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
                SchemaUtils.create(TicketDefinitionDao)
            }
        }

        // The network fetch runs outside the lock, so the mutex is held only for the database
        // work.
        val element = client.getTicketing().getTicketDefinition(id.toString())
        mutex.withLock {
            transaction(db) {
                // The same rule as the partition in `update`: without `keepDeleted`, anything not
                // marked active is removed.
                if (!storeConfig.keepDeleted && element.active != true) {
                    deleteWhere {
                        this.id eq id
                    }
                } else {
                    deleteOthersWithNumber(element.number!!, id)
                    // Number, active and revision are read with `!!`, so a definition missing any
                    // of them throws before the row is written.
                    upsert(
                        this@TicketDefinitionDao.id,
                    ) {
                        it[this@TicketDefinitionDao.id] = id
                        it[number] = element.number!!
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
