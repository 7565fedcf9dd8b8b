/*
 * Keeps a local table of payment methods in step with either the cloud API, paged by revision, or
 * the same table in another database. `update` makes sure the table exists and reads the highest
 * stored revision. It then streams pages from the chosen source. Each page is split into rows to
 * upsert and ids to delete, and both are written in one transaction together with the new stored
 * revision. `updateById` refreshes a single record the same way. Every schema or data write runs
 * under the mutex that `CloudApiStore.getMutex(db)` returns for that database.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getPaymentMethods
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.PaymentMethod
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
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert

/**
 * Table definition plus sync logic; the number index is unique only when
 * `CloudApiStore.uniqueIndexOnNumber` is set.
 */
object PaymentMethodDao: DocumentDao<PaymentMethod>("payment_method") {
    override val id = uuid("id")
    override val number = varchar("number",255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * Holds the whole serialized `PaymentMethod`; the JSONB or JSON column type is picked once,
     * from `useJsonB`, when this object is initialized.
     */
    override val document = if (CloudApiStore.useJsonB) jsonb("document", { CloudApiStore.json.encodeToString(PaymentMethod.serializer(), it) }, { CloudApiStore.json.decodeFromString(PaymentMethod.serializer(), it) })
    else json("document", { CloudApiStore.json.encodeToString(PaymentMethod.serializer(), it) }, { CloudApiStore.json.decodeFromString(PaymentMethod.serializer(), it) })
    override val primaryKey: PrimaryKey get() = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {
        val mutex = CloudApiStore.getMutex(db)
        // The table must exist before `getMaxRevision` reads it below.
        mutex.withLock { transaction(db) { SchemaUtils.create(PaymentMethodDao) } }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 marks the first sync, so deleted records are fetched only later or
        // when `initializeWithDeleted` is set.
        val isNotInitialSync = currentMaxRevision != 0L
        val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
        // Nothing is new when the cloud revision equals the stored maximum, for example both 42.
        if (cloudRevision != null && cloudRevision == currentMaxRevision) return
        if (sourceDb != null) {
            val hasPaymentTable = transaction(sourceDb) {
                SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
            }
            // A source database without this table has nothing to copy, so the sync ends quietly.
            if (!hasPaymentTable) return
        }
        val data = when {
            // local copy: page the source rows and wrap each chunk in a synthetic result page
            sourceDb != null -> getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { chunk -> Pair(chunk, ResultList(-1, emptyMap(), null, -1, chunk, chunk.size, -1)) }
            else -> revisionBasedAutoPaging { lastRevision -> client.getPaymentMethods().getPaymentMethods {
                // The first request starts at the stored maximum; later requests use the revision
                // handed back by `revisionBasedAutoPaging`.
                this.revision = lastRevision ?: currentMaxRevision
                this.sort = "revision"
                this.includeDeleted = includeDeleted
                this.size = storeConfig.pageSize
            }}
        }
        data.collect { (payments, page) ->
            val (insertPayments, deletePayments) = payments.partition { it.active == true || storeConfig.keepDeleted }
            val deleteIds = deletePayments.mapNotNull {it.id }
            // Null revisions count as 0, so revisions 5, null, 9 give 9; an empty page or a
            // maximum of 0 gives null and leaves the stored revision alone.
            val newMaxRevision = payments.maxOfOrNull { it.revision ?: 0L }.takeIf { rev -> rev != 0L }
            // Deletes, upserts and the revision update share one transaction, so the stored
            // revision advances only together with the rows it covers.
            mutex.withLock { transaction(db) {
                if (deleteIds.isNotEmpty()) deleteWhere { PaymentMethodDao.id inList deleteIds }
                if (insertPayments.isNotEmpty()) {
                    // remove other rows that already hold the same number so the unique index is not violated
                    if (CloudApiStore.uniqueIndexOnNumber) insertPayments.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach {
                        val itemId = requireNotNull(it.id) { "Attendance cannot be saved, the id is null! $it" }
                        val itemNumber = requireNotNull(it.number) { "Attendance cannot be saved, the number is null! $it" }
                        deleteWhere { (PaymentMethodDao.number eq itemNumber) and (PaymentMethodDao.id neq itemId) }
                    }
                    batchUpsert(insertPayments) { paymentMethod-> run {
                    this[PaymentMethodDao.id] = requireNotNull(paymentMethod.id) { "PaymentMethod cannot be saved, the id is null! $paymentMethod" }
                    this[PaymentMethodDao.number] = requireNotNull(paymentMethod.number) { "PaymentMethod cannot be saved, the number is null! $paymentMethod" }
                    // With no name, the id's string form is stored so the column is never empty.
                    this[PaymentMethodDao.name] = requireNotNull(paymentMethod.name ?: paymentMethod.id?.toString()) { "PaymentMethod cannot be saved, the name is null! $paymentMethod" }
                    this[PaymentMethodDao.active] = requireNotNull(paymentMethod.active) { "PaymentMethod cannot be saved, the active flag is null! $paymentMethod" }
                    this[PaymentMethodDao.revision] = requireNotNull(paymentMethod.revision) { "PaymentMethod cannot be saved, the revision is null! $paymentMethod" }
                    this[PaymentMethodDao.document] = paymentMethod
                }}}
                // Records the page's highest revision for this table, so the next `update` resumes
                // from it.
                newMaxRevision?.let {  Revisions.updateRevision(it, tableName, db) }
            }}
            // The tracker runs after the transaction commits and gets the page metadata and this
            // page's records.
            storeConfig.progressTracker?.let { it(PaymentMethod::class, page, payments) }
        }
    }

    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock { transaction(db) { SchemaUtils.create(PaymentMethodDao) } }
        // The network fetch happens outside the lock so a slow request does not block other
        // writers.
        val paymentMethod = client.getPaymentMethods().getPaymentMethod(id.toString())
        mutex.withLock { transaction(db) {
            // The row is deleted when active is not true and keepDeleted is off.
            if (storeConfig.keepDeleted || paymentMethod.active == true) {
                // Runs before the upsert; a null number or active flag fails here with a
                // `NullPointerException` from `!!`.
                deleteOthersWithNumber(paymentMethod.number!!, id)
                // Keyed on the id, so an existing row is replaced rather than duplicated.
                upsert(PaymentMethodDao.id) {
                    it[PaymentMethodDao.id] = id
                    it[PaymentMethodDao.number] = paymentMethod.number!!
                    it[PaymentMethodDao.name] = paymentMethod.name ?: id.toString()
                    it[PaymentMethodDao.active] = paymentMethod.active!!
                    it[PaymentMethodDao.revision] = paymentMethod.revision!!
                    it[PaymentMethodDao.document] = paymentMethod
                }
            } else deleteWhere { PaymentMethodDao.id eq id }
        }}
    }
}
