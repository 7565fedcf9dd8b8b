/*
 * Mirrors user roles into a local Exposed table that stores each full role as a JSON document next
 * to indexed id, number, name, active and revision columns. update reads every role changed since
 * the highest stored revision, either from another database holding the same table or from the
 * cloud API page by page. It applies each page in one transaction: it deletes inactive roles,
 * upserts the rest and advances the stored revision. updateById refreshes one role the same way.
 * Both methods create the table first and do every write under the per-database mutex from
 * CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.userRoles
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.UserRole
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import java.util.UUID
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

@Suppress("ObjectPropertyName")
internal object UserRoleDao : DocumentDao<UserRole>("user_role") {

    override val id = uuid("id")

    /**
     * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, so both update paths
     * clear other rows holding the same number before upserting.
     */
    override val number = varchar("number", 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name = varchar("name", 255)
        .index()

    override val active = bool("active")
        .index()

    override val revision = long("revision")
        .index()

    /**
     * The column type is fixed once from CloudApiStore.useJsonB. Both variants serialize through
     * CloudApiStore.json with UserRole.serializer().
     */
    override val document: Column<UserRole> =
        if (CloudApiStore.useJsonB) {
            jsonb("document",{ CloudApiStore.json.encodeToString(UserRole.serializer(), it) },{ CloudApiStore.json.decodeFromString(UserRole.serializer(), it) })
        } else {
            json("document",{ CloudApiStore.json.encodeToString(UserRole.serializer(), it) },{ CloudApiStore.json.decodeFromString(UserRole.serializer(), it) })
        }

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    // update only by id or (number and not id) to avoid unique constraint violation
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) { SchemaUtils.create(UserRoleDao) }
        }

        // A stored maximum of 0 counts as a first run. On a first run, deleted roles are fetched
        // only if initializeWithDeleted is set. Later runs always include them so that deletions
        // reach the local table.
        val oldRevision = getMaxRevision(db)
        val firstRun = oldRevision == 0L
        val includeDeleted = oldRevision > 0L || storeConfig.initializeWithDeleted
        // A null cloudRevision never equals a Long, so in that case syncing always proceeds.
        if (cloudRevision == oldRevision) return
        // Table names may come back schema-qualified, so only the part after the last dot is
        // compared with tableName.
        if (sourceDb != null && transaction(sourceDb) { SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName } }) return

        val flow = if (sourceDb != null) {
            // The source rows are cut into pageSize chunks and wrapped in a ResultList whose
            // unknown totals are -1. This lets the collector treat both sources the same way.
            UserRoleDao.getAll(includeDeleted, sourceDb, oldRevision)
                .chunked(storeConfig.pageSize)
                .asFlow().map { page -> page to ResultList<UserRole>(-1,emptyMap(),null,-1,page,page.size,-1) }
        } else {
            revisionBasedAutoPaging {
                client.userRoles.getUserRoles {
                    // When it is null, paging starts from oldRevision. Sorting by revision makes
                    // each page's highest revision a valid point to resume from.
                    this.revision = it ?: oldRevision
                    this.sort = "revision"
                    this.includeDeleted = includeDeleted
                    this.size = storeConfig.pageSize
                }
            }
        }

        flow.collect { (pageResults, page) ->

            val (activeOrKeepDeleted, toBeDeleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = toBeDeleted.mapNotNull { it.id }
            // Missing revisions count as 0. An empty page, or one where every revision is 0, gives
            // null, and the stored revision then stays unchanged.
            val updateToRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deleteIds.isNotEmpty()) {
                        UserRoleDao.deleteWhere { UserRoleDao.id inList deleteIds }
                    }
                    if (activeOrKeepDeleted.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first run, only roles newer than cloudRevision get the number
                            // cleanup, and a null revision always qualifies. For example, with
                            // cloudRevision 500, a role at 480 is skipped and one at 520 is
                            // cleaned. On later runs every item is cleaned.
                            activeOrKeepDeleted.filter { item -> !firstRun || (item.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { item ->
                                val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                UserRoleDao.deleteWhere { (UserRoleDao.number eq itemNumber) and (UserRoleDao.id neq itemId) }
                            }
                        }
                        // The upsert is keyed on the id primary key, so a role delivered again
                        // overwrites its row instead of adding one. The name falls back to the id
                        // text.
                        UserRoleDao.batchUpsert(activeOrKeepDeleted) {
                            this[UserRoleDao.id] = it.id ?: throw IllegalArgumentException("UserRole cannot be saved, the id is null! $it")
                            this[UserRoleDao.number] = it.number ?: throw IllegalArgumentException("UserRole cannot be saved, the number is null! $it")
                            this[UserRoleDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("UserRole cannot be saved, the name is null! $it")
                            this[UserRoleDao.active] = it.active ?: throw IllegalArgumentException("UserRole cannot be saved, the active flag is null! $it")
                            this[UserRoleDao.revision] = it.revision ?: throw IllegalArgumentException("UserRole cannot be saved, the revision is null! $it")
                            this[UserRoleDao.document] = it
                        }
                    }
                    // The revision is written in the same transaction as the rows. If a page
                    // fails, both are rolled back together and the next run starts again at that
                    // page.
                    updateToRevision?.let { Revisions.updateRevision(it, UserRoleDao.tableName, db) }
                }
            }
            // The progress tracker is called after the lock is released, once per applied page.
            storeConfig.progressTracker?.invoke(UserRole::class, page, pageResults)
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
            transaction(db) { SchemaUtils.create(UserRoleDao) }
        }
        // The network fetch runs outside the mutex, so other writers to this database are not
        // blocked while it waits.
        val userRole = client.userRoles.getUserRole(id.toString())
        mutex.withLock {
            transaction(db) {
                // An active value of null or false removes the row unless keepDeleted is set.
                if (!storeConfig.keepDeleted && userRole.active != true) {
                    UserRoleDao.deleteWhere { UserRoleDao.id eq id }
                } else {
                    deleteOthersWithNumber(userRole.number!!, id)
                    // A null number, active or revision throws here before anything is written.
                    UserRoleDao.upsert(UserRoleDao.id) {
                        it[UserRoleDao.id] = id
                        it[number] = userRole.number!!
                        it[name] = userRole.name ?: id.toString()
                        it[active] = userRole.active!!
                        it[revision] = userRole.revision!!
                        it[document] = userRole
                    }
                }
            }
        }

    }

}
