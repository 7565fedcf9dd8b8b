/*
 * Mirrors users from the cloud API, or from another local database, into a local table keyed by
 * user id, with indexed columns next to the full serialized user. `update` first ensures the table
 * exists and reads the highest stored revision. It then streams pages of newer users. Each page is
 * written in one transaction under the mutex that `CloudApiStore` keeps per database: inactive ids
 * are deleted, active users are upserted and the page's top revision is saved to `Revisions`.
 * `updateById` applies a single fetched user the same way under the same mutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getUsers
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.User
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.Flow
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

object UserDao : DocumentDao<User>("user") {
    override val id = uuid("id")
    /**
     * The unique index exists only when `CloudApiStore.uniqueIndexOnNumber` is set, which is why
     * the write paths below first clear rows that share a number but have another id.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is picked once, when the object is first initialized; either way the whole
     * `User` is stored, serialized with `CloudApiStore.json`.
     */
    override val document: Column<User> = if (CloudApiStore.useJsonB) {
        jsonb("document", CloudApiStore.json, User.serializer())
    } else {
        json("document", CloudApiStore.json, User.serializer())
    }
    /**
     * The upserts below match existing rows on this key.
     */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    /**
     * A null `cloudRevision` never triggers the early return. A non-null `sourceDb` makes the copy
     * come from that database's table instead of the API.
     */
    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // Table creation takes the same mutex as the writes, so concurrent updaters on one
        // database don't race on the schema.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(UserDao)
            }
        }

        val maxRevision: Long = getMaxRevision(db)
        val isNotInitialSync = maxRevision != 0L
        // For example, a stored revision of 0 with `initializeWithDeleted` false gives `false`.
        // Any positive stored revision gives `true`, so later deletions arrive and can be removed
        // locally.
        val includeDeleted = if (maxRevision <= 0L && !storeConfig.initializeWithDeleted) {
            false // we don't want to sync deleted entries
        } else {
            true
        }

        // If the stored revision already equals the cloud revision, the local table is current and
        // nothing is fetched.
        if (cloudRevision != null && cloudRevision == maxRevision) {
            return // no changes
        }
        if (sourceDb != null) {
            // Check if the table exists
            val tableExists = transaction(sourceDb) {
                // Only the part after the last dot is compared, so a schema-qualified name such as
                // `public.user` still matches.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == UserDao.tableName }
            }
            if (!tableExists) {
                return // no data to init with
            }
        }

        val getFlow: Flow<Pair<List<User>, ResultList<User>>> = with(sourceDb) {
            if (this != null) {
                // Source rows are cut into `pageSize` lists and wrapped in a `ResultList` built
                // from each chunk, so the loop below treats both sources alike.
                getAll(includeDeleted, db = this, revision = maxRevision)
                    .chunked(storeConfig.pageSize)
                    .asFlow()
                    .map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
            } else {
                // Each request asks for users sorted by revision, from `nextRevision`, or from the
                // stored maximum when that is null, with `pageSize` users per page.
                revisionBasedAutoPaging { nextRevision: Long? ->
                    getUsers(client).getUsers {
                        revision = nextRevision ?: maxRevision
                        sort = "revision"
                        this.includeDeleted = includeDeleted
                        size = storeConfig.pageSize
                    }
                }
            }
        }

        getFlow.collect { (loaded, page) ->

            val (active, inactive) = loaded.partition { it.active == true || storeConfig.keepDeleted }

            val deletedIds = inactive.mapNotNull { it.id }

            // For page revisions 5, null and 9 this gives 9. An empty page, or one whose revisions
            // are all null or 0, gives null, and no progress is saved.
            val nextRevision = loaded.maxOfOrNull { it.revision ?: 0L }?.takeUnless { it == 0L }

            // writing...
            mutex.withLock {
                transaction(db) {
                    // delete inactive users
                    if (deletedIds.isNotEmpty()) {
                        UserDao.deleteWhere { UserDao.id inList deletedIds }
                    }

                    if (active.isNotEmpty()) {
                        // Ensure unique constraint on number if it's enabled, by removing rows with the same number
                        // but different id.
                        // We only perform this check if uniqueIndexOnNumber is enabled in the configuration.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On the initial sync, only consider users with a revision greater than the current
                            // cloudRevision, assuming null revisions have Long.MAX_VALUE.
                            // This prevents older users from deleting newer ones.
                            active.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { user ->
                                    val id = user.id
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $user")
                                    val number = user.number
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $user")
                                    // For example, a stored row with id A and number "7" is
                                    // removed before an incoming user with id B and number "7" is
                                    // upserted.
                                    UserDao.deleteWhere {
                                        (UserDao.number eq number) and (UserDao.id neq id)
                                    }
                                }
                        }
                        // A null id, number, active flag or revision throws here. That rolls back
                        // this page's transaction, including its deletes, and ends the collect.
                        UserDao.batchUpsert(active) { user ->
                            this[UserDao.id] = user.id
                                ?: throw IllegalArgumentException("User cannot be saved, the id is null! $user")
                            this[UserDao.number] = user.number
                                ?: throw IllegalArgumentException("User cannot be saved, the number is null! $user")
                            this[UserDao.name] = user.id.toString()
                            this[UserDao.active] = user.active
                                ?: throw IllegalArgumentException("User cannot be saved, the active flag is null! $user")
                            this[UserDao.revision] = user.revision
                                ?: throw IllegalArgumentException("User cannot be saved, the revision is null! $user")
                            this[UserDao.document] = user
                        }
                    }
                    // save progress to database
                    if (nextRevision != null) {
                        // The revision is saved in the same transaction as the rows, so a later
                        // run resumes after the last fully committed page.
                        Revisions.updateRevision(
                            nextRevision,
                            UserDao.tableName,
                            db
                        )
                    }
                }
            }

            // notify progression
            storeConfig.progressTracker?.let {
                // The tracker runs once per page, after the lock is released, with the page and
                // the users loaded for it.
                it(User::class, page, loaded)
            }
        }
    }

    /**
     * Applies one user's current state, whatever the stored revisions are.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID,
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(UserDao)
            }
        }

        // The fetch happens outside the lock, so a slow request doesn't block other writers on
        // this database.
        val user = getUsers(client).getUser(id.toString())

        // writing...
        mutex.withLock {
            transaction(db) {
                // delete inactive users
                if (!storeConfig.keepDeleted && user.active != true) {
                    UserDao.deleteWhere { UserDao.id eq id }
                } else {
                    // A null number, active flag or revision makes `!!` throw a
                    // `NullPointerException`, which rolls back this transaction.
                    deleteOthersWithNumber(user.number!!, id)
                    // Here the upsert is keyed explicitly on the id column.
                    UserDao.upsert(UserDao.id) {
                        it[UserDao.id] = id
                        it[UserDao.number] = user.number!!
                        it[UserDao.name] = id.toString()
                        it[UserDao.active] = user.active!!
                        it[UserDao.revision] = user.revision!!
                        it[UserDao.document] = user
                    }
                }
            }
        }
    }
}
