/*
 * Mirrors loyalty cards from the cloud API, or from another local database, into a local table,
 * keeping each card's full JSON document next to indexed columns. A full sync reads the highest
 * stored revision and pages through newer cards, either from the API sorted by revision or as
 * fixed-size chunks of the source table. Each page's inactive cards are deleted and the rest
 * upserted, and the page's top revision is recorded, all in one transaction under a per-database
 * mutex. A single card can also be refreshed by id using the same keep-or-delete rule.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getLoyaltyCards
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.LoyaltyCard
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

internal object LoyaltyCardDao : DocumentDao<LoyaltyCard>("loyalty_card") {

    override val id = uuid("id")
    /**
     * Whether the number index is unique is a store-wide setting, and the save paths below delete
     * conflicting rows only when it is.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Stored as jsonb or plain json depending on the store setting, and both ways go through
     * CloudApiStore.json with the LoyaltyCard serializer.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb<LoyaltyCard>("document", {CloudApiStore.json.encodeToString(LoyaltyCard.serializer(), it)}, {CloudApiStore.json.decodeFromString(LoyaltyCard.serializer(), it)}) else json<LoyaltyCard>("document", {CloudApiStore.json.encodeToString(LoyaltyCard.serializer(), it)}, {CloudApiStore.json.decodeFromString(LoyaltyCard.serializer(), it)})

    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        // The same mutex guards schema creation and every write, so two syncs on one database
        // never interleave their transactions.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@LoyaltyCardDao)
            }
        }

        val maxRevision = getMaxRevision(db)
        // A stored revision of 0 means an initial load; any other value makes the number check
        // below apply to every saved card.
        val useRevision = maxRevision != 0L
        // Once revisions exist, deleted cards are always requested so that removals reach the
        // local table; on a first load the config decides.
        val includeDeleted = if (maxRevision > 0L) true else storeConfig.initializeWithDeleted
        // Example: cloud revision 120 and local maximum 120 mean nothing is newer, so no page is
        // fetched.
        if (cloudRevision == maxRevision)
            return

        // Nothing to copy when the source database has no table for loyalty cards
        if(sourceDb != null && !transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } })
            return

        val queryFlow = if (sourceDb != null) {
            // Source rows are cut into pageSize chunks, each paired with a ResultList built from
            // it that carries -1 in its count and page fields.
            getAll(includeDeleted, sourceDb, maxRevision)
                .chunked(storeConfig.pageSize).asFlow().map { Pair(it, ResultList<LoyaltyCard>(-1, emptyMap(), null, -1, it, it.size, -1)) }
        }
        else
            revisionBasedAutoPaging { revision ->
                client.getLoyaltyCards().getLoyaltyCards {
                    // Paging passes null for the first page, so the query starts from the stored
                    // maximum.
                    this.revision = revision ?: maxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }

        queryFlow.collect { (pageResults, page) ->
            // Inactive cards are removed locally unless deleted ones are to be kept
            val (saveResults, deleteResults) = pageResults.partition { it.active == true || storeConfig.keepDeleted }

            val deleteIds = deleteResults.mapNotNull { it.id }
            // Example: revisions 5, null and 9 give 9; a page whose revisions are all null or 0
            // gives null, and the stored revision is left unchanged.
            val newRevision = pageResults.maxOfOrNull{ it.revision ?: 0L }?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deleteIds.any()) {
                        deleteWhere {
                            id inList deleteIds
                        }
                    }

                    if (saveResults.any()) {

                        // Remove other rows holding the same number so the unique index is not violated
                        if(CloudApiStore.uniqueIndexOnNumber) {
                            val toValidate = saveResults.filter {
                                // On an initial load, only cards newer than the cloud revision are
                                // checked; a card with no revision counts as newest. Example:
                                // cloudRevision 100 skips a card at revision 80.
                                useRevision || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)
                            }

                            toValidate.forEach { loyaltyCard ->
                                val loyaltyCardId = loyaltyCard.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $loyaltyCard")
                                val loyaltyCardNumber = loyaltyCard.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $loyaltyCard")
                                deleteWhere {
                                    (number eq loyaltyCardNumber) and (id neq loyaltyCardId)
                                }
                            }
                        }

                        // A null id, number, active flag or revision throws, which rolls back the
                        // whole page's transaction, including its deletes and revision update.
                        batchUpsert(saveResults) { loyaltyCard ->
                            this[this@LoyaltyCardDao.id] = loyaltyCard.id ?: throw IllegalArgumentException("LoyaltyCard cannot be saved, the id is null! $loyaltyCard")
                            this[this@LoyaltyCardDao.number] = loyaltyCard.number ?: throw IllegalArgumentException("LoyaltyCard cannot be saved, the number is null! $loyaltyCard")
                            this[this@LoyaltyCardDao.name] = loyaltyCard.id.toString()
                            this[this@LoyaltyCardDao.active] = loyaltyCard.active ?: throw IllegalArgumentException("LoyaltyCard cannot be saved, the active flag is null! $loyaltyCard")
                            this[this@LoyaltyCardDao.revision] = loyaltyCard.revision ?: throw IllegalArgumentException("LoyaltyCard cannot be saved, the revision is null! $loyaltyCard")
                            this[this@LoyaltyCardDao.document] = loyaltyCard
                        }
                    }

                    // Saving the revision in the same transaction as the rows means a failed page
                    // leaves the stored revision where it was.
                    if (newRevision != null)
                        Revisions.updateRevision(newRevision, tableName, db)
                }
            }
            // The tracker runs after the lock is released, once per page, with the page metadata
            // and its cards.
            storeConfig.progressTracker?.let { it(LoyaltyCard::class, page, pageResults) }
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@LoyaltyCardDao)
            }
        }

        // The card is fetched outside the lock so the network call does not block writers on this
        // database.
        val loyaltyCard = client.getLoyaltyCards().getLoyaltyCard(id.toString())

        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (!storeConfig.keepDeleted && loyaltyCard.active != true) {
                    this@LoyaltyCardDao.deleteWhere {
                        this@LoyaltyCardDao.id eq id
                    }
                } else {
                    // A card with a null number, active flag or revision fails here through the
                    // non-null assertions, after the delete rule above has been applied.
                    deleteOthersWithNumber(loyaltyCard.number!!, id)
                    upsert(this@LoyaltyCardDao.id) {
                        it[this@LoyaltyCardDao.id] = id
                        it[number] = loyaltyCard.number!!
                        it[name] = id.toString()
                        it[active] = loyaltyCard.active!!
                        it[revision] = loyaltyCard.revision!!
                        it[document] = loyaltyCard
                    }
                }
            }
        }
    }

}
