package cloud.cysatec.store

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getKoronaAccount
import cloud.cysatec.model.AccountMaxRevisions
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.dao.DAO
import cloud.cysatec.store.dao.DocumentDao
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.File
import java.io.IOException
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * cloud.cysatec store using a database to cache data
 *
 * **IMPORTANT**: you should call the suspend-fun [update] to fetch data and store it into the db
 *
 * @param client the cloud.cysatec client
 * @param dbUrl the database URL, eg. "jdbc:sqlite:file:cloudEvents.db"
 * @param username the database username (optional in case of sqlite)
 * @param password the database password (optional in case of sqlite)
 * @param dbDriver the database jdbc driver class name, derived from [dbUrl] if null
 * @param storeConfig the configuration
 * @param adjustHikari function to modify the [HikariConfig] for the [HikariDataSource] used
 */
class CloudApiStore(
    internal val client: CloudApiClient,
    dbUrl: String,
    username: String = "",
    password: String = "",
    dbDriver: String? = null,
    storeConfig: (StoreConfig.() -> Unit) = {},
    adjustHikari: (HikariConfig.() -> Unit) = {}
) {
    internal val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    internal val config = StoreConfig().apply(storeConfig)

    val db: Database

    init {
        // An explicit dbDriver always wins; otherwise the driver is picked by URL prefix, and
        // "jdbc:pgsql" and "jdbc:postgresql" map to different drivers.
        val driver = dbDriver ?: when {
            dbUrl.startsWith("jdbc:sqlite") -> "org.sqlite.JDBC"
            dbUrl.startsWith("jdbc:pgsql") -> "com.impossibl.postgres.jdbc.PGDriver"
            dbUrl.startsWith("jdbc:postgresql") -> "org.postgresql.Driver"
            else -> error("No db driver was specified and the url does not contain a known db type")
        }

        this.db = Database.connect(
            HikariDataSource(
                HikariConfig().apply {
                    driverClassName = driver
                    jdbcUrl = dbUrl
                    this.username = username
                    this.password = password
                    if (dbUrl.startsWith("jdbc:sqlite")) {
                        // SQLite allows only one writer at a time, so the pool is held to a single
                        // connection for every SQLite URL, in-memory or file.
                        maximumPoolSize = 1
                    }
                    // These are passed through to the JDBC driver as data source properties.
                    addDataSourceProperty("cachePrepStmts", true)
                    addDataSourceProperty("prepStmtCacheSize", "256")
                    // Runs after all settings above, so it can override any of them, including the
                    // SQLite pool size.
                    adjustHikari()
                }
            )
        )
    }

    /**
     * open connection to a shared in-memory database, which keeps the database alive
     * as long as the store exists
     */
    @Suppress("unused")
    private val inMemoryConnection: Connection? = if (dbUrl.isInMemory()) DriverManager.getConnection(dbUrl) else null

    /**
     * Creates a sqlite store in the given [dbFile] (or in memory if [inMemory] is true),
     * unless a [dbUrl] is given
     *
     * @param jdbcParameters parameters appended to the sqlite url
     */
    @Throws(IOException::class)
    constructor(
        client: CloudApiClient,
        jdbcParameters: Map<String, String> = emptyMap(),
        dbFile: File = File("api_v3_store.db"),
        inMemory: Boolean = false,
        dbUrl: String? = null,
        username: String = "",
        password: String = "",
        dbDriver: String? = null,
        storeConfig: (StoreConfig.() -> Unit) = {},
        adjustHikari: (HikariConfig.() -> Unit) = {}
    ) : this(
        client,
        dbUrl ?: ("jdbc:sqlite:" + (dbFile.absolutePath.takeIf { !inMemory }?.let { path ->
            if (!dbFile.exists()) {
                // parentFile is null for a bare relative file name, in which case no directory is
                // created.
                dbFile.parentFile?.mkdirs()
                dbFile.createNewFile()
            }
            // Parameters are appended only when at least one is given.
            path + (jdbcParameters.takeIf { it.isNotEmpty() }?.toParameterString() ?: "")
        } ?: ("file:test" + mapOf("mode" to "memory", "cache" to "shared").plus(jdbcParameters).toParameterString()))),
        username,
        password,
        dbDriver,
        storeConfig,
        adjustHikari
    )

    /**
     * Updates the [DocumentDao]s with the given types. Throws when an error occurs
     *
     * @param kClasses the data types to update, eg. EventFull::class
     * @param sourceDb the source database to copy from
     */
    suspend fun update(
        kClasses: Array<KClass<out WithRevision>>,
        sourceDb: Database? = null
    ) {
        // CloudAccount must exist before clearDatabaseOnAccountChange reads the stored account id.
        transaction(db) {
            SchemaUtils.create(Revisions, CloudAccount)
        }

        // Must run before any DAO update, so rows of a previous account are cleared before rows of
        // the new account are written.
        clearDatabaseOnAccountChange()

        if (sourceDb != null) {
            // coroutineScope returns only after every launched update has finished; one failing
            // update cancels the others and its exception is rethrown here.
            // Listed names may carry a schema prefix, so only the part after the last dot counts.
            val sourceTables = transaction(sourceDb) { SchemaUtils.listTables().map { it.substringAfterLast('.') } }
            coroutineScope {
                kClasses.forEach {
                    // With a source database, the target revision comes from that database instead
                    // of the cloud account; a type whose table is missing there has none.
                    val sourceRevision = daoByClazz(it).takeIf { dao -> dao.tableName in sourceTables }?.getMaxRevision(sourceDb)
                    logger.debug("Updating {} with account max revision {}", it.simpleName, sourceRevision)
                    launch { daoByClazz(it).update(client, config, db, sourceRevision, sourceDb) }
                }
            }
        } else {
            // Fetched once and shared by all types in this call.
            val revisions = getKoronaAccount(client).getAccountMaxRevisions()
            coroutineScope {
                kClasses.forEach {
                    // The property is matched by the class's simple name, ignoring case; if none
                    // matches or its value is not a Long, null is passed as the revision.
                    val cloudRevision = AccountMaxRevisions::class.memberProperties.find { property ->
                        property.name.equals(it.simpleName, ignoreCase = true)
                    }?.get(revisions) as? Long
                    logger.debug("Updating {} with account max revision {}", it.simpleName, cloudRevision)
                    launch { daoByClazz(it).update(client, config, db, cloudRevision, null) }
                }
            }
        }
    }

    /**
     * Updates the [DocumentDao]s with the given types. Returns a [Map] from a
     * [Boolean] indicating whether updating succeeded to the list of [KClass]es
     * with that outcome
     *
     * @param kClasses the data types to update, eg. EventFull::class
     * @param sourceDb the source database to copy from
     */
    suspend fun updateCatching(
        kClasses: Array<KClass<out WithRevision>>,
        sourceDb: Database? = null
    ): Map<Boolean, List<KClass<out WithRevision>>> {
        transaction(db) {
            SchemaUtils.create(Revisions, CloudAccount)
        }

        clearDatabaseOnAccountChange()

        // Unlike update, the revision always comes from the cloud account, also when sourceDb is
        // given.
        val revisions = getKoronaAccount(client).getAccountMaxRevisions()
        // The result has a key only for outcomes that occurred, e.g. when every type succeeds
        // there is no false key.
        return coroutineScope {
            kClasses.map { clazz ->
                val cloudRevision = AccountMaxRevisions::class.memberProperties.find { property ->
                    property.name.equals(clazz.simpleName, ignoreCase = true)
                }?.get(revisions) as? Long
                logger.debug("Updating {} with account max revision {}", clazz.simpleName, cloudRevision)
                // runCatching records a failure for this type instead of cancelling the updates of
                // the other types.
                async { clazz to runCatching { daoByClazz(clazz).update(client, config, db, cloudRevision, sourceDb) } }
            }.awaitAll()
        }.groupBy { it.second.isSuccess }.mapValues { it.value.map { it.first } }
    }

    /**
     * updates a DAO using the given [id]
     */
    suspend fun <T: WithRevision> updateById(id: UUID, dao: DocumentDao<T>) {
        dao.updateById(client, config, db, id)
    }

    /**
     * updates a DAO using the given [id]
     */
    suspend inline fun <reified T: WithRevision> updateById(id: UUID) {
        // T is reified, so the DAO is resolved from the call site's type argument.
        updateById(id, daoByClazz(T::class))
    }

    /**
     * If the account id saved in the db is different to the account id
     * saved in the client, the store is cleared (if configured) and the
     * new account id is saved in the db
     */
    private fun clearDatabaseOnAccountChange() {
        // Update/Set Account table id
        when(val currentId = CloudAccount.getId(db)) {
            // On the first run no id is stored yet, so it is saved without clearing anything.
            null -> {
                logger.info("Setting Account-ID in database to ${client.accountId}")
                CloudAccount.setId(client.accountId, db)
            }
            client.accountId -> return
            else -> {
                // The new id is saved below even when clearing is turned off, so the next update
                // no longer sees a change.
                if (config.clearDatabaseOnAccountChange) {
                    logger.info("Account-ID has changed, resetting store")
                    clearStore()
                }
                logger.info("Updating Account-ID in database (current: $currentId new: ${client.accountId})")
                CloudAccount.setId(client.accountId, db)
            }
        }
    }

    /**
     * Creates all tables of the given [daos] (or, if not specified,
     * all data type tables)
     */
    fun createTables(
        daos: Set<DocumentDao<out WithRevision>> = getAllDaos()
    ) {
        // The bookkeeping tables are always created along with the requested DAO tables.
        transaction(db) { SchemaUtils.create(Revisions, CloudAccount, *daos.toTypedArray()) }
    }

    /**
     * Removes all data from the DAOs
     */
    fun clearStore() {
        // Tables that were never created are skipped instead of being cleared. Listed names may
        // carry a schema prefix, so only the part after the last dot is compared.
        val existingTables = transaction(db) {
            SchemaUtils.listTables().map { it.substringAfterLast('.') }
        }
        getAllDaos()
            .filter { existingTables.any { t -> t == it.tableName } }
            .forEach { it.clear(db) }
        // The recorded revisions go too, or the next update would not fetch the cleared rows again.
        if (Revisions.tableName in existingTables) transaction(db) { Revisions.deleteAll() }
    }

    /**
     * gets the [DocumentDao] for the given [klass]
     */
    fun <T: WithRevision> stored(klass: KClass<T>): DocumentDao<T> = Companion.stored(klass)

    /**
     * gets the [DocumentDao] for the given type [V]
     */
    inline fun <reified V: WithRevision> stored() = stored(V::class)

    // Both parameters are required: a shared in-memory SQLite database lives only while some
    // connection to it stays open, which is why inMemoryConnection is held for the store's
    // lifetime.
    private fun String.isInMemory() = contains("mode=memory") && contains("cache=shared")

    /**
     * some options for the store
     */
    data class StoreConfig(
        var keepDeleted: Boolean = false,
        var initializeWithDeleted: Boolean = false,
        /**
         * Clear the db store when the account ID changes between updates
         */
        var clearDatabaseOnAccountChange: Boolean = true,

        /**
         * provide a progress tracker function, called with the data type (KClass) being
         * updated as first argument, the current [ResultList] as second argument
         * and a [List] as third argument
         */
        var progressTracker: (suspend (KClass<*>, ResultList<*>, List<*>) -> Any?)? = null,
        /**
         * if true, image data is exported as well
         */
        var exportImageData: Boolean = false,
        /**
         * If true, page counts are not requested from the API, so the [progressTracker]
         * may not get accurate totals
         */
        var omitPageCounts: Boolean = false,
        /**
         * the page size to use
         */
        var pageSize: Int = 100
    )

    companion object {
        // Unknown keys in incoming JSON are ignored, and with explicitNulls off, null properties
        // are left out on encoding and missing ones decode as null.
        internal val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /**
         * if true, a unique index is created on each `number` field when possible,
         * defaults to false
         */
        var uniqueIndexOnNumber = false

        /**
         * if true, json fields will use `jsonb` instead of `json` where the
         * dbms permits, defaults to false
         */
        var useJsonB = false

        /**
         * all the DAOs of the store as a set
         */
        private fun getAllDaos(): Set<DocumentDao<out WithRevision>> {
            return DAO.entries.map { it.dao }.toSet()
        }
        /**
         * gets the [DocumentDao] for the given [klass]
         */
        fun <T: WithRevision> stored(klass: KClass<T>) = daoByClazz(klass)

        private val dbMutex = ConcurrentHashMap<Database, Mutex>()

        // One Mutex per Database instance, created atomically on first request; every caller using
        // the same Database shares it, and entries are kept for the life of the process.
        internal fun getMutex(db: Database): Mutex = dbMutex.computeIfAbsent(db){Mutex()}
    }
}
