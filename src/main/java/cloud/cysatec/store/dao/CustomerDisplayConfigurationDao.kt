/*
 * Keeps a local table of customer display configurations in step with the cloud API, or copies it
 * from another database, using each row's revision as a sync cursor. The columns split out id,
 * number, name, active flag and revision and keep the whole object as a JSON document. update
 * reads the local maximum revision, streams pages from the source, and for each page deletes
 * inactive rows and upserts the rest inside one locked transaction, then records the page's
 * highest revision. updateById refreshes a single row the same way. Every write goes through the
 * mutex that CloudApiStore keeps for the target database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getCustomerDisplayConfigurations
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CustomerDisplayConfiguration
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
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

object CustomerDisplayConfigurationDao: DocumentDao<CustomerDisplayConfiguration>(
    "customer_display_configuration"
) {
    override val id =
        uuid("id")
    override val number =
        varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name =
        varchar("name", 255).index()
    override val active =
        bool("active").index()
    override val revision =
        long("revision").index()
    /**
     * The JSON or JSONB column type is picked once, when the object is initialised, from
     * CloudApiStore.useJsonB, and both types use the shared Json instance with the model's
     * serializer.
     */
    override val document =
        CloudApiStore.json.let { json ->
            val serializer = CustomerDisplayConfiguration.serializer()
            if (CloudApiStore.useJsonB)
                jsonb("document", { json.encodeToString(serializer, it) }, { json.decodeFromString(serializer, it) })
            else
                json("document", { json.encodeToString(serializer, it) }, { json.decodeFromString(serializer, it) })
        }

    override val primaryKey = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table is created under the shared mutex before anything reads or writes it, so the
        // first sync on an empty database does not fail.
        mutex.withLock { transaction(db) { SchemaUtils.create(CustomerDisplayConfigurationDao) } }

        val localMaxRevision = getMaxRevision(db)
        val isNotInitialSync = localMaxRevision != 0L
        // Deleted records are requested on every sync except an initial sync without
        // initializeWithDeleted. For example, localMaxRevision 0 with the flag off gives false,
        // and localMaxRevision 12 gives true.
        val includeDeleted = !(localMaxRevision <= 0L && !storeConfig.initializeWithDeleted)

        // A null cloudRevision never equals the local value, so the sync always runs in that case.
        if (cloudRevision == localMaxRevision) return

        // Nothing to copy when the source database has no table for this DAO
        if (sourceDb?.let { transaction(it) {
                // The name after the last dot is compared, so a schema-qualified name such as
                // a.customer_display_configuration still matches.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
        }} == false) return

        (when {
            sourceDb != null -> getAll(includeDeleted, sourceDb, localMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
                // Each chunk is paired with a ResultList built from it, so the collector below
                // handles database pages and API pages the same way.
                it to ResultList(-1,  emptyMap(),  null,  -1,  it,  it.size,  -1)
            }
            else -> revisionBasedAutoPaging { rev ->
	            client.getCustomerDisplayConfigurations().getCustomerDisplayConfigurations {
                    // The first request starts from the local maximum revision, and later pages
                    // use the cursor passed in by revisionBasedAutoPaging.
                    this.revision = rev ?: localMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
	        }
        }).collect { (results, resultList) ->
            val (upserts, deletes) = results.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = deletes.mapNotNull { it.id }
            // Null and zero revisions are ignored. For example, revisions 3, null and 7 give 7,
            // and a page with only null revisions gives null, so the stored revision is not
            // changed.
            val highestRevision = results.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    // Deletes and upserts run in one transaction, so a null field that throws
                    // below rolls back the whole page.
                    if (deleteIds.isNotEmpty()) deleteWhere { CustomerDisplayConfigurationDao.id inList deleteIds }
                    if (upserts.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            upserts
                                .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { customerDisplayConfiguration ->
                                    val customerDisplayConfigurationId = customerDisplayConfiguration.id
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $customerDisplayConfiguration")
                                    val customerDisplayConfigurationNumber = customerDisplayConfiguration.number
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $customerDisplayConfiguration")

                                    // Any other row that holds this number under a different id is
                                    // removed first, so the unique index on number does not reject
                                    // the upsert.
                                    deleteWhere {
                                        (number eq customerDisplayConfigurationNumber) and (id neq customerDisplayConfigurationId)
                                    }
                                }
                        }
                        batchUpsert(upserts, body = {
                            set(CustomerDisplayConfigurationDao.id, it.id ?: throw IllegalArgumentException("CustomerDisplayConfiguration cannot be saved, the id is null! $it"))
                            set(number, it.number ?: throw IllegalArgumentException("CustomerDisplayConfiguration cannot be saved, the number is null! $it"))
                            set(name, it.name ?: it.id?.toString() ?: throw IllegalArgumentException("CustomerDisplayConfiguration cannot be saved, the name is null! $it"))
                            set(active, it.active ?: throw IllegalArgumentException("CustomerDisplayConfiguration cannot be saved, the active flag is null! $it"))
                            set(revision, it.revision ?: throw IllegalArgumentException("CustomerDisplayConfiguration cannot be saved, the revision is null! $it"))
                            set(document, it)
                        })
                    }

                    // The revision is written in the same transaction as the rows, so a page that
                    // fails is fetched again on the next run.
                    highestRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            storeConfig.progressTracker?.invoke(CustomerDisplayConfiguration::class, resultList, results)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(CustomerDisplayConfigurationDao) } }

        // The record is fetched before the lock is taken, so the network call does not hold the
        // mutex.
        val customerDisplayConfiguration =
            client.getCustomerDisplayConfigurations().getCustomerDisplayConfiguration(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && customerDisplayConfiguration.active != true)
                    deleteWhere { CustomerDisplayConfigurationDao.id eq id }
                else {
                    // Unlike the page sync, this runs whether or not uniqueIndexOnNumber is set. A
                    // null number throws NullPointerException here before anything is written.
                    deleteOthersWithNumber(customerDisplayConfiguration.number!!, id)
                    CustomerDisplayConfigurationDao.upsert(CustomerDisplayConfigurationDao.id) {
                        it[CustomerDisplayConfigurationDao.id] = id
                        it[number] = customerDisplayConfiguration.number!!
                        it[name] = customerDisplayConfiguration.name ?: id.toString()
                        it[active] = customerDisplayConfiguration.active!!
                        // A null active flag or revision also throws at these assertions, and the
                        // transaction rolls back.
                        it[revision] = customerDisplayConfiguration.revision!!
                        it[document] = customerDisplayConfiguration
                    }
                }
            }
        }
    }
}
