/*
 * Mirrors sales tax records into a local Exposed table, keeping id, number, name, active flag and
 * revision as indexed columns beside the full record stored as JSON. update pulls pages from
 * another database's copy of the same table or from the cloud API by ascending revision. It
 * deletes inactive records, upserts the rest and stores each page's highest revision as the point
 * to resume from. updateById refreshes or removes one record. Both create the table first, and
 * every write runs inside the mutex obtained for the database and a transaction.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.salesTaxes
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.SalesTax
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

object SalesTaxDao : DocumentDao<SalesTax>("sales_tax") {

    override val id = SalesTaxDao.uuid("id")

    /**
     * Unique only when CloudApiStore.uniqueIndexOnNumber is set; the same flag makes update remove
     * rows sharing a number before upserting.
     */
    override val number = SalesTaxDao.varchar(name = "number", length = 255)
        .index(isUnique = CloudApiStore.uniqueIndexOnNumber)

    override val name = SalesTaxDao.varchar(name = "name", length = 255).index()
    override val active = SalesTaxDao.bool(name = "active").index()
    override val revision = SalesTaxDao.long(name = "revision").index()
    /**
     * Chosen once when the object initializes: jsonb when CloudApiStore.useJsonB is set, else
     * plain json, both serialized with SalesTax.serializer().
     */
    override val document = if (CloudApiStore.useJsonB)
        SalesTaxDao.jsonb("document", CloudApiStore.json, SalesTax.serializer())
    else
        SalesTaxDao.json("document", CloudApiStore.json, SalesTax.serializer())

    override val primaryKey = SalesTaxDao.PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?
    ) {

        // Schema creation and every write below take this lock; fetching happens outside it, so
        // network waits don't hold up other writers.
        val mutex = CloudApiStore.getMutex(db)

        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(this@SalesTaxDao)
            }
        }

        // Highest revision already stored locally; 0 means nothing has synced yet, which drives
        // both flags below.
        val currentMaxRevision = getMaxRevision(db)

        val isNotInitialSync = currentMaxRevision != 0L

        // A first sync skips deleted records unless initializeWithDeleted is set; later syncs need
        // them so that deletions made since the last run can be applied.
        val includeDeleted = (currentMaxRevision > 0 || storeConfig.initializeWithDeleted)

        // Matching revisions mean the local copy is current: a cloudRevision of 120 with a local
        // max of 120 does nothing.
        if (
            cloudRevision == null || cloudRevision != currentMaxRevision
        ) {

            if (
                sourceDb == null || transaction(sourceDb) {
                    // Table names may carry a schema prefix, so only the part after the last dot
                    // is compared. If sourceDb is given but lacks the table, update writes nothing
                    // and does not turn to the API.
                    SchemaUtils.listTables().find {
                        it.substringAfterLast('.') == tableName
                    }
                } != null
            ) {
                val resultFlow = sourceDb
                    ?.let {
                        // Source rows are cut into pageSize lists, each paired with a ResultList
                        // built from it, so the collector gets the same pair shape as on the API
                        // path.
                        getAll(includeDeleted, it, currentMaxRevision)
                            .chunked(storeConfig.pageSize)
                            .asFlow()
                            .map {
                                it to ResultList<SalesTax>(-1, emptyMap(), null, -1, it, it.size, -1)
                            }
                    }
                    ?: revisionBasedAutoPaging { lastRevision ->

                        client.salesTaxes.getSalesTaxes {
                            // Each request starts from the last revision handed back by the paging
                            // helper, or from the stored maximum on the first request; sorting by
                            // revision keeps that starting point moving forward.
                            revision = lastRevision ?: currentMaxRevision
                            sort = SalesTax::revision.name
                            this.includeDeleted = includeDeleted
                            size = storeConfig.pageSize
                        }

                    }

                resultFlow
                    .collect { (pageResults, page) ->

                        val validRecords = pageResults.partition {
                            (it.active == true) || storeConfig.keepDeleted
                        }

                        // Records that are inactive or have a null active flag land here unless
                        // keepDeleted is set; any without an id are skipped.
                        val deletedRecords = validRecords.second.mapNotNull { it.id }
                        val upsertRecords = validRecords.first

                        // Null revisions count as 0, and an empty page or one whose maximum is 0
                        // yields null, so the stored revision is left as it was.
                        val maxRevision = pageResults
                            .maxOfOrNull { it.revision ?: 0L }
                            ?.takeIf { it != 0L }

                        mutex.withLock {
                            // Deletes, upserts and the revision update share one transaction per
                            // page, so the stored revision never runs ahead of the rows written.
                            // An exception from a null field ends the collect, and that page's
                            // changes are not committed.
                            transaction(db) {

                                if (deletedRecords.isNotEmpty()) {
                                    deleteWhere {
                                        id inList deletedRecords
                                    }
                                }

                                if (upsertRecords.isNotEmpty()) {

                                    if (CloudApiStore.uniqueIndexOnNumber) {
                                        upsertRecords
                                            .filter {
                                                // On an initial sync only records newer than
                                                // cloudRevision get this cleanup: with a
                                                // cloudRevision of 50, revision 60 is processed and
                                                // 40 is not. A null revision always passes, and a
                                                // null cloudRevision counts as 0.
                                                isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision
                                                    ?: 0L)
                                            } // drop other rows holding the same number before upserting
                                            .forEach { item ->
                                                val itemId = item.id
                                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                                val itemNumber = item.number
                                                    ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                                deleteWhere {
                                                    (number eq itemNumber) and (id neq itemId)
                                                }
                                            }
                                    }

                                    batchUpsert(upsertRecords) {
                                        this[SalesTaxDao.id] = it.id
                                            ?: throw IllegalArgumentException("SalesTax cannot be saved, the id is null! $it")
                                        this[number] = it.number
                                            ?: throw IllegalArgumentException("SalesTax cannot be saved, the number is null! $it")
                                        // Name falls back to the id's text, so this exception
                                        // fires only when both are null.
                                        this[name] = it.name
                                            ?: it.id?.toString()
                                                    ?: throw IllegalArgumentException("SalesTax cannot be saved, the name is null! $it")
                                        this[active] = it.active
                                            ?: throw IllegalArgumentException("SalesTax cannot be saved, the active flag is null! $it")
                                        this[revision] = it.revision
                                            ?: throw IllegalArgumentException("SalesTax cannot be saved, the revision is null! $it")
                                        this[document] = it
                                    }

                                }

                                // Stores the page's highest revision under this table's name.
                                if (maxRevision != null) {
                                    Revisions.updateRevision(
                                        revision = maxRevision,
                                        tableName = tableName,
                                        db = db
                                    )
                                }

                            }
                        }

                        // Called after the page's transaction has finished, with the ResultList
                        // paired with these records.
                        storeConfig.progressTracker?.
                        invoke(SalesTax::class, page, pageResults)
                    }

            }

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
                SchemaUtils.create(this@SalesTaxDao)
            }
        }

        // Fetched before the lock is taken; the rows written below are keyed by the argument id,
        // not by the fetched record's own id.
        val salesTax = client.salesTaxes.getSalesTax(id.toString())

        mutex.withLock {
            transaction(db) {

                // An inactive record is removed unless keepDeleted is set; otherwise a missing
                // number, active flag or revision makes !! throw, and nothing is written.
                if((!storeConfig.keepDeleted) && (salesTax.active != true)) {
                    deleteWhere {
                        this@SalesTaxDao.id eq id
                    }
                }
                else {
                    // Runs whether or not uniqueIndexOnNumber is set, unlike the batch path in
                    // update.
                    deleteOthersWithNumber(salesTax.number!!, id)
                    upsert(this@SalesTaxDao.id) {
                        it[this@SalesTaxDao.id] = id
                        it[number] = salesTax.number!!
                        it[name] = salesTax.name ?: id.toString()
                        it[active] = salesTax.active!!
                        it[revision] = salesTax.revision!!
                        it[document] = salesTax
                    }
                }

            }
        }

    }

}
