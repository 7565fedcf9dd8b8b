/*
 * Mirrors price rules into a local Exposed table, taking them from the cloud API or from the same
 * table in another database, with each rule stored whole as a JSON document beside indexed
 * columns. update syncs by revision: it creates the table if missing and reads the highest stored
 * revision. It then walks pages sorted by revision, deleting inactive rules unless deleted rows
 * are kept, upserting the rest and recording each page's top revision. updateById refreshes one
 * rule by id. Schema creation and writes run under the per-database mutex from CloudApiStore,
 * while network fetches run outside it.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.priceRules
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PriceRule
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

object PriceRuleDao : DocumentDao<PriceRule>("price_rule") {
    override val id: Column<UUID> = uuid("id")

    /**
     * This index is unique only when uniqueIndexOnNumber is set, which is why both update paths
     * first delete other rows holding the same number.
     */
    override val number: Column<String> = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name: Column<String> = varchar("name", 255).index()

    override val active: Column<Boolean> =
        bool("active").index()

    override val revision: Column<Long> = long("revision").index()

    /**
     * The column type is fixed once, when the object is initialised, from useJsonB; both variants
     * serialise with CloudApiStore.json.
     */
    override val document: Column<PriceRule> = if (CloudApiStore.useJsonB) jsonb(name = "document",
        serialize = { CloudApiStore.json.encodeToString(PriceRule.serializer(), it) },
        deserialize = { CloudApiStore.json.decodeFromString(PriceRule.serializer(), it) }
    ) else json(name = "document", serialize = { CloudApiStore.json.encodeToString(
        PriceRule.serializer(), it) }, deserialize = { CloudApiStore.json.decodeFromString(PriceRule.serializer(), it) })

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

        // Creating the table under the mutex keeps concurrent syncs on the same database from
        // racing on the schema.
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(PriceRuleDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)

        val isNotInitialSync = currentMaxRevision != 0L

        // This is false only on a first fill with initializeWithDeleted off. For example, a stored
        // maximum of 0 yields false, skipping deleted rules, while a maximum of 57 yields true so
        // that deletions after revision 57 arrive.
        val includeDeleted = !(currentMaxRevision <= 0 && !storeConfig.initializeWithDeleted)

        // A null cloudRevision never equals the Long maximum, so the sync continues in that case.
        if (cloudRevision == currentMaxRevision) return

        // With a source database, copying happens only if it has a table whose name, after any
        // schema prefix, matches this table; otherwise update ends without writing.
        if (sourceDb == null
            || transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }
        ) {
            if (sourceDb != null) {
                // Source rows are cut into pageSize chunks and wrapped in ResultList with -1 for
                // unknown paging fields, so the collector handles both sources alike.
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(storeConfig.pageSize).asFlow()
                    .map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
            } else {
                revisionBasedAutoPaging { revision ->
                    client.priceRules.getPriceRules {
                        // The first request starts from the stored maximum, and later pages use
                        // the revision handed back by revisionBasedAutoPaging.
                        this.revision = revision ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                        this.size = storeConfig.pageSize
                    }
                }
            }.collect { (pageResults, page) ->
                val (results, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
                // Rules with active false or null land in deleted unless keepDeleted is set, and
                // their rows are removed.
                val deletedIds = deleted.mapNotNull { it.id }
                // Null revisions count as 0, and a maximum of 0 becomes null so the stored
                // revision is left alone. For example, revisions 12, null and 15 give 15.
                val maxRevision = pageResults.maxByOrNull { it.revision ?: 0 }?.revision?.takeIf { it != 0L }

                mutex.withLock {
                    transaction(db) {
                        if (deletedIds.isNotEmpty()) {
                            deleteWhere {
                                PriceRuleDao.id inList deletedIds
                            }
                        }
                        // On a first sync, only items newer than cloudRevision get the number
                        // cleanup; a null item revision counts as newest and a null cloudRevision
                        // as 0.
                        if (results.isNotEmpty()) {
                            // Drop other rows holding the same number so the unique index is not violated
                            if (CloudApiStore.uniqueIndexOnNumber) results.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                .forEach { item ->
                                    val id =
                                        item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                    val number = item.number
                                        ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")

                                    // Removing rows with the same number but a different id lets
                                    // the following upsert of this id pass the unique index.
                                    deleteWhere {
                                        (PriceRuleDao.number eq number) and (PriceRuleDao.id neq id)
                                    }
                                }
                            // Any null id, number, active flag or revision throws inside the
                            // transaction, so this page's deletions, upserts and revision update
                            // are rolled back together and progress is not reported.
                            batchUpsert(results) {
                                this[PriceRuleDao.id] = it.id
                                    ?: throw IllegalArgumentException("PriceRule cannot be saved, the id is null! $it")

                                this[number] = it.number
                                    ?: throw IllegalArgumentException("PriceRule cannot be saved, the number is null! $it")

                                // The name falls back to the id's text.
                                this[name] = (it.name
                                    ?: it.id?.toString()
                                    ?: throw IllegalArgumentException("PriceRule cannot be saved, the name is null! $it")
                                        )

                                this[active] = it.active
                                    ?: throw IllegalArgumentException("PriceRule cannot be saved, the active flag is null! $it")

                                this[revision] = it.revision
                                    ?: throw IllegalArgumentException("PriceRule cannot be saved, the revision is null! $it")

                                this[document] = it
                            }
                        }
                        // The revision is written in the same transaction as the rows, so a
                        // restart resumes from the last committed page.
                        if (maxRevision != null) Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
                // Progress is reported after the commit and outside the lock, with the full page
                // including deleted rules.
                storeConfig.progressTracker?.invoke(PriceRule::class, page, pageResults)
            }
        } else Unit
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
                SchemaUtils.create(PriceRuleDao)
            }
        }
        // Fetching between the two locked blocks keeps the mutex free during the network call.
        val priceRule = client.priceRules.getPriceRule(id.toString())
        mutex.withLock {
            transaction(db) {
                // An inactive rule removes its row unless keepDeleted; a null number, active flag
                // or revision in the upsert throws.
                if (!storeConfig.keepDeleted && priceRule.active != true) {
                    deleteWhere { PriceRuleDao.id eq id }
                } else {
                    deleteOthersWithNumber(priceRule.number!!, id)
                    // Conflicts are resolved on id, so an existing row for this rule is replaced.
                    upsert(PriceRuleDao.id) {
                        it[PriceRuleDao.id] = id
                        it[number] = priceRule.number!!
                        it[name] = priceRule.name ?: id.toString()
                        it[active] = priceRule.active!!
                        it[revision] = priceRule.revision!!
                        it[document] = priceRule
                    }
                }
            }
        }
    }
}
