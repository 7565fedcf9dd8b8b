/*
 * Mirrors organizational units from the cloud API, or from another database, into a local Exposed
 * table that keeps indexed columns next to the whole unit stored as JSON. update walks pages in
 * revision order. On each page it removes inactive units, upserts the rest and records the page's
 * highest revision. updateById refreshes a single unit by the same rules. Both create the table
 * first and do every write under CloudApiStore's mutex for the target Database, so writers to the
 * same database do not interleave.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getOrganizationalUnits
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.OrganizationalUnit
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

object OrganizationalUnitDao : DocumentDao<OrganizationalUnit>("organizational_unit") {
    override val id: Column<UUID> = uuid("id")
    /**
     * The number is unique only when uniqueIndexOnNumber is set, which is why both sync paths
     * first clear rows holding the same number under another id.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name: Column<String> = varchar("name", 255).index()
    override val active: Column<Boolean> = bool("active").index()
    override val revision: Column<Long> = long("revision").index()
    /**
     * json or jsonb is chosen once, when the object is first initialised, so changing useJsonB
     * later has no effect on this column.
     */
    override val document: Column<OrganizationalUnit> = if (CloudApiStore.useJsonB) {
        jsonb<OrganizationalUnit>("document", CloudApiStore.json)
    } else {
        json<OrganizationalUnit>("document", CloudApiStore.json)
    }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(OrganizationalUnitDao.id)

    /**
     * Syncs from sourceDb when it is given, otherwise from the cloud API through client.
     */
    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(OrganizationalUnitDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks a first sync into an empty table.
        val isNotInitialSync = currentMaxRevision != 0L
        // Once anything is stored, deletions must be fetched so that local rows can be removed; on
        // a first sync they are fetched only if initializeWithDeleted asks for them.
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted

        // Skips the sync when the cloud is already at the stored revision, e.g. cloud 120 and
        // local 120; a null cloudRevision always syncs.
        if (cloudRevision == null || cloudRevision != currentMaxRevision) {
            val flow = if (sourceDb != null) {
                // Nothing to copy when the source database has no such table
                if (!transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }) {
                    // Returns before any page is processed, so the progress tracker is never
                    // called.
                    return
                }
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize).asFlow().map {
                        it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
                    }
            } else {
                revisionBasedAutoPaging { revision ->
                    getOrganizationalUnits(client).getOrganizationalUnits {
                        // When the pager supplies no revision, the query starts from the stored
                        // maximum.
                        this.revision = revision ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                        this.size = storeConfig.pageSize
                    }
                }
            }
            flow.collect {
                val (pageResults, page) = it
                // Only active == true counts as live, so a false or null flag sends the item to
                // deleted, unless keepDeleted keeps every item.
                val (list, deleted) = pageResults.partition { item -> item.active == true || storeConfig.keepDeleted }

                val deletedIds = deleted.mapNotNull { item -> item.id }
                // Example: revisions [5, null, 9] give 9; an empty page, or one whose revisions
                // are all null or 0, gives null and leaves the stored revision unchanged.
                val maxRevision = pageResults.maxOfOrNull { item -> item.revision ?: 0 }?.takeIf { it != 0L }

                mutex.withLock {
                    transaction(db) {
                        // Deletes run before upserts inside the same transaction, so a page
                        // commits or fails as one unit.
                        if (deletedIds.isNotEmpty()) {
                            OrganizationalUnitDao.deleteWhere {
                                OrganizationalUnitDao.id inList deletedIds
                            }
                        }

                        if (list.isNotEmpty()) {
                            // On a first sync, only items newer than cloudRevision are checked; an
                            // item with a null revision counts as Long.MAX_VALUE, so it is always
                            // checked.
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                // Filter out initial sync items to not bother checking if it doesn't matter
                                list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                        .forEach { item ->
                                            val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                            val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                            // Removes any other row that already holds this
                                            // number, e.g. one left behind by a renumbered unit,
                                            // so the upsert cannot break the unique index.
                                            OrganizationalUnitDao.deleteWhere {
                                                (OrganizationalUnitDao.number eq itemNumber) and
                                                        (OrganizationalUnitDao.id neq itemId)
                                            }
                                        }
                            }
                            // Rows are upserted by primary key; a null id, number, active flag or
                            // revision throws and aborts the whole page's transaction.
                            batchUpsert(list) { organizationalUnit ->
                                this[OrganizationalUnitDao.id] = organizationalUnit.id ?: throw IllegalArgumentException("OrganizationalUnit cannot be saved, the id is null! $organizationalUnit")
                                this[OrganizationalUnitDao.number] = organizationalUnit.number ?: throw IllegalArgumentException("OrganizationalUnit cannot be saved, the number is null! $organizationalUnit")
                                // A missing name falls back to the id's text.
                                this[OrganizationalUnitDao.name] = organizationalUnit.name ?: organizationalUnit.id?.toString() ?: throw IllegalArgumentException("OrganizationalUnit cannot be saved, the name is null! $organizationalUnit")
                                this[OrganizationalUnitDao.active] = organizationalUnit.active ?: throw IllegalArgumentException("OrganizationalUnit cannot be saved, the active flag is null! $organizationalUnit")
                                this[OrganizationalUnitDao.revision] = organizationalUnit.revision ?: throw IllegalArgumentException("OrganizationalUnit cannot be saved, the revision is null! $organizationalUnit")
                                this[OrganizationalUnitDao.document] = organizationalUnit
                            }
                        }

                        // The revision is written in the same transaction as the data, so the two
                        // commit together.
                        maxRevision?.let { Revisions.updateRevision(maxRevision, tableName, db) }
                    }
                }
                // The tracker runs after the lock is released, once per collected page.
                val progressTracker = storeConfig.progressTracker
                if (progressTracker != null) {
                    progressTracker(OrganizationalUnit::class, page, pageResults)
                }
            }
        }
    }

    /**
     * Refreshes one unit by id by the same keep-or-delete rule as the page sync.
     */
    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(OrganizationalUnitDao)
            }
        }

        // The fetch happens outside the lock, so other writers are not blocked during the network
        // call.
        val organizationalUnit = getOrganizationalUnits(client).getOrganizationalUnit(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && organizationalUnit.active != true) {
                    OrganizationalUnitDao.deleteWhere {
                        OrganizationalUnitDao.id eq id
                    }
                } else {
                    // A null number, active flag or revision here throws NullPointerException, and
                    // nothing is written.
                    deleteOthersWithNumber(organizationalUnit.number!!, id)
                    // The upsert is keyed on id, so it replaces any existing row for this unit.
                    OrganizationalUnitDao.upsert(OrganizationalUnitDao.id) {
                        it[OrganizationalUnitDao.id] = id
                        it[number] = organizationalUnit.number!!
                        it[name] = organizationalUnit.name ?: id.toString()
                        it[active] = organizationalUnit.active!!
                        it[revision] = organizationalUnit.revision!!
                        it[document] = organizationalUnit
                    }
                }
            }
        }
    }
}
