/*
 * Keeps a local SQL table of report files in step with the cloud API. Each record's key fields are
 * stored as indexed columns, and the whole object is stored as a JSON document. A full update
 * creates the table if needed and compares the cloud revision with the highest stored one. It then
 * streams pages, either from a second database or from the API, into ReportFileUpdateCollector,
 * which writes them. A single-record update fetches one file by id and then upserts or deletes its
 * row. Schema creation and writes share the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getReportFiles
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ReportFile
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.transactions.transaction

@Suppress("EXPERIMENTAL_API_USAGE")
object ReportFileDao : DocumentDao<ReportFile>("report_file") {
    override val id = uuid("id")
    /**
     * Whether number is unique is fixed by the store configuration when this object is
     * initialised. The collector's pre-delete of rows sharing a number depends on the same flag.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    val filename = varchar("filename", 255).nullable().index()
    val type = varchar("type", 255).nullable().index()
    /**
     * The document column uses jsonb or plain json depending on configuration. Both variants
     * encode and decode with the same ReportFile serializer.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb("document", { CloudApiStore.json.encodeToString(ReportFile.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ReportFile.serializer(), it) })
    } else {
        json("document", { CloudApiStore.json.encodeToString(ReportFile.serializer(), it) },
            { CloudApiStore.json.decodeFromString(ReportFile.serializer(), it) })
    }

    override val primaryKey = PrimaryKey(id)

    override suspend fun update(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        cloudRevision: Long?,
        sourceDb: Database?,
    ) {
        // Table creation runs under the shared mutex so it cannot interleave with another writer
        // on the same database.
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ReportFileDao)
            }
        }
        val currentMaxRevision = getMaxRevision(db)
        // A stored maximum of 0 is treated as an empty table, meaning the first sync.
        val isNotInitialSync = currentMaxRevision != 0L

        // Include deleted when syncing deltas, or on the initial sync if initializeWithDeleted is set
        val includeDeleted = (currentMaxRevision > 0) || storeConfig.initializeWithDeleted
        // A null cloud revision never equals the stored maximum, so it always triggers a sync.
        // Equal revisions mean there is nothing to fetch.
        if (cloudRevision != currentMaxRevision) {
            // When copying from another database that lacks this table, the method stops without
            // writing. Names are compared after the last dot so schema-qualified names still
            // match.
            if (sourceDb != null &&
                !transaction(sourceDb) {
                    SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
                }
            ) {
                return
            }
            // Rows from the source database go out in pages of 100. Each page is paired with a
            // ResultList built around that chunk, so the collector receives the same pair shape as
            // from the API.
            val flow = if (sourceDb != null) {
                getAll(includeDeleted, sourceDb, currentMaxRevision)
                    .chunked(100)
                    .asFlow()
                    .map { Pair(it, ResultList(-1, mapOf(), null, -1, it, it.size, -1)) }
            } else {
                revisionBasedAutoPaging {
                    client.getReportFiles().getReportFiles {
                        // When the pager passes null, the query starts from the stored maximum
                        // revision. Results are sorted by revision.
                        this.revision = it ?: currentMaxRevision
                        this.sort = "revision"
                        this.includeDeleted = includeDeleted
                    }
                }
            }
            flow.collect(
                ReportFileUpdateCollector(
                    mutex, storeConfig, db, isNotInitialSync, cloudRevision,
                )
            )
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(ReportFileDao)
            }
        }
        val reportFile = client.getReportFiles().getReportFile(id.toString())
        mutex.withLock {
            transaction(db) {
                // Inactive files are deleted locally unless keepDeleted is set. A null active flag
                // also takes the delete branch.
                if (storeConfig.keepDeleted || reportFile.active == true) {
                    // Rows with the same number but another id are removed first. The number falls
                    // back to the id string, the same fallback that is stored below.
                    deleteOthersWithNumber(reportFile.number ?: id.toString(), id)
                    ReportFileDao.upsert(ReportFileDao.id) {
                        it[ReportFileDao.id] = id
                        it[number] = reportFile.number ?: id.toString()
                        it[name] = id.toString()
                        // The !! throws if the API returned no active flag or revision, which
                        // aborts the transaction.
                        it[active] = reportFile.active!!
                        it[revision] = reportFile.revision!!
                        it[document] = reportFile
                        it[filename] = reportFile.fileName
                        it[type] = reportFile.typeAsString
                    }
                } else {
                    ReportFileDao.deleteWhere { ReportFileDao.id eq id }
                }
            }
        }
    }
}
