/*
 * Mirrors cashier verification requirements from the cloud API, or from another database, into a
 * local Exposed table keyed by id. The full record is stored as a JSON document next to indexed
 * number, name, active and revision columns. update reads records ordered by revision, deletes the
 * ones that are not kept, upserts the rest and stores the highest revision seen, so the next run
 * resumes from there. updateById refreshes or removes a single record. Both methods create the
 * table first, and every write runs under the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.cashierVerificationRequirements
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.CashierVerificationRequirement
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
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

object CashierVerificationRequirementDao : DocumentDao<CashierVerificationRequirement>("cashier_verification_requirement") {
    override val id = uuid("id")
    /**
     * Uniqueness of number depends on CloudApiStore.uniqueIndexOnNumber; when it is on, update
     * removes conflicting rows before it upserts.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * CloudApiStore.useJsonB picks jsonb or json as the column type, and both are serialised with
     * CloudApiStore.json.
     */
    override val document =
        if (CloudApiStore.useJsonB) jsonb<CashierVerificationRequirement>("document", CloudApiStore.json)
        else json<CashierVerificationRequirement>("document", CloudApiStore.json)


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
        mutex.withLock { transaction(db) { SchemaUtils.create(this@CashierVerificationRequirementDao) } }

        // A stored maximum of zero marks a first sync, where deleted records are fetched only if
        // initializeWithDeleted is set; later runs always request them, so deletions reach the
        // local table.
        val currentMaxRevision = getMaxRevision(db)
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = (currentMaxRevision > 0L || storeConfig.initializeWithDeleted)
        // A cloud revision equal to the stored one means nothing is newer, so the method returns
        // before paging starts.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return

        // With a source database, its rows are cut into pageSize chunks and wrapped in a
        // ResultList whose other fields hold -1, null or empty values.
        if (sourceDb != null) {
            val tableExists = transaction(sourceDb) {
                // Listed names may carry a schema prefix, so only the part after the last dot is
                // compared; a missing source table ends the sync without error.
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            if (!tableExists) {
                return
            }
        }

        (
            if (sourceDb != null) getAll(includeDeleted, sourceDb, currentMaxRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
            else revisionBasedAutoPaging {
                client.cashierVerificationRequirements.getCashierVerificationRequirements {
                    // The first request starts at the stored revision, and later requests use the
                    // revision the pager passes in.
                    revision = it ?: currentMaxRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        ).collect { (pageResults, page) ->
            val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
            val deletedIds = deleted.mapNotNull { it.id }
            // This is null for an empty page or when every revision is null or zero, and then the
            // revision table is left unchanged.
            val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
            mutex.withLock {
                transaction(db) {
                    if (deletedIds.isNotEmpty()) deleteWhere { this@CashierVerificationRequirementDao.id inList deletedIds }
                    if (list.isNotEmpty()) {
                        // On a first sync with cloudRevision 50, a record at revision 40 skips
                        // this cleanup, while revision 60 or a null revision goes through it.
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // Remove other rows holding the same number so the unique index is not violated
                            list
                                .filter { isNotInitialSync || ((it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)) }
                                .forEach { value ->
                                    val valueId = value.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $value")
                                    val number = value.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $value")
                                    deleteWhere {
                                        (this@CashierVerificationRequirementDao.number eq number) and (this@CashierVerificationRequirementDao.id neq valueId)
                                    }
                                }
                        }
                        batchUpsert(list) { value ->
                            this[CashierVerificationRequirementDao.id] = value.id ?: throw IllegalArgumentException("CashierVerificationRequirement cannot be saved, the id is null! $value")
                            this[number] = value.number ?: throw IllegalArgumentException("CashierVerificationRequirement cannot be saved, the number is null! $value")
                            // A missing name falls back to the id text, so the indexed name column
                            // is never null.
                            this[name] = value.name ?: value.id?.toString() ?: throw IllegalArgumentException("CashierVerificationRequirement cannot be saved, the name is null! $value")
                            this[active] = value.active ?: throw IllegalArgumentException("CashierVerificationRequirement cannot be saved, the active flag is null! $value")
                            this[revision] = value.revision ?: throw IllegalArgumentException("CashierVerificationRequirement cannot be saved, the revision is null! $value")
                            this[document] = value
                        }
                    }
                    if (maxRevision != null) {
                        // The revision is written in the same transaction as the rows, so a page
                        // that fails leaves the stored revision where it was.
                        Revisions.updateRevision(maxRevision, tableName, db)
                    }
                }
            }
            // The callback runs once per page, after the lock has been released.
            storeConfig.progressTracker?.invoke(CashierVerificationRequirement::class, page, pageResults)
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(this@CashierVerificationRequirementDao) } }
        // The record is fetched before the lock is taken, so the network call does not block other
        // writers.
        val requirement = client.cashierVerificationRequirements.getCashierVerificationRequirement(id.toString())
        mutex.withLock {
            transaction(db) {
                // As in the page sync, a null active flag counts as deleted.
                if (storeConfig.keepDeleted || requirement.active == true) {
                    // A null number, active flag or revision fails here with a
                    // NullPointerException, not with the IllegalArgumentException that update
                    // throws.
                    deleteOthersWithNumber(requirement.number!!, id)
                    CashierVerificationRequirementDao.upsert(CashierVerificationRequirementDao.id) {
                        it[CashierVerificationRequirementDao.id] = id
                        it[number] = requirement.number!!
                        it[name] = requirement.name ?: id.toString()
                        it[active] = requirement.active!!
                        it[revision] = requirement.revision!!
                        it[document] = requirement
                    }
                } else {
                    deleteWhere { CashierVerificationRequirementDao.id eq id }
                }
            }
        }
    }
}
