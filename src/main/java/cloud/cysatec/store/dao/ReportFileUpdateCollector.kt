/*
 * Writes one page of report files from a sync flow into the local table. Each emitted page is
 * split into rows to keep and ids to delete. Both are applied, together with the table's revision
 * mark, in one transaction under the shared mutex. The progress tracker is called afterwards,
 * outside the lock.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.model.ReportFile
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Holds the per-sync settings passed from ReportFileDao.update. isNotInitialSync and cloudRevision
 * only affect which items get the number-conflict cleanup.
 */
internal class ReportFileUpdateCollector(
    private val mutex: Mutex,
    private val storeConfig: CloudApiStore.StoreConfig,
    private val db: Database,
    private val isNotInitialSync: Boolean,
    private val cloudRevision: Long?,
) : FlowCollector<Pair<List<ReportFile>, ResultList<ReportFile>>> {
    override suspend fun emit(value: Pair<List<ReportFile>, ResultList<ReportFile>>) {
        val (pageResults, page) = value
        // With keepDeleted false and active flags true, false and null, only the first item is
        // kept; the other two go to deletion.
        val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
        // Deleted entries without an id are dropped silently.
        val deletedIds = deleted.mapNotNull { it.id }
        // Null revisions count as 0. Revisions 5, null and 9 give 9, while an all-zero or empty
        // page gives null, so the revision mark is left alone.
        val maxRevision = pageResults.map { it.revision ?: 0L }.maxOrNull()?.takeIf { it != 0L }
        mutex.withLock {
            transaction(db) {
                // This step is skipped when the list is empty, so a page without deletions issues
                // no delete statement.
                if (deletedIds.isNotEmpty()) {
                    ReportFileDao.deleteWhere {
                        ReportFileDao.id inList deletedIds
                    }
                }
                if (list.isNotEmpty()) {
                    // The cleanup runs only with a unique number index. On the first sync only
                    // items newer than cloudRevision get it: with cloudRevision 50, revision 40 is
                    // skipped and 60 is handled. A null revision always counts as newer.
                    if (CloudApiStore.uniqueIndexOnNumber) {
                        // Drop other rows holding the same number before upserting
                        list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                            .forEach { item ->
                                val itemId = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                                val itemNumber = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                                ReportFileDao.deleteWhere {
                                    (ReportFileDao.number eq itemNumber) and (ReportFileDao.id neq itemId)
                                }
                            }
                    }
                    // A null id, active flag or revision throws, which rolls back the whole
                    // transaction, including the deletes above. A missing number falls back to the
                    // id string.
                    ReportFileDao.batchUpsert(list) { item: ReportFile ->
                        this[ReportFileDao.id] = item.id ?: throw IllegalArgumentException("ReportFile cannot be saved, the id is null! $item")
                        this[ReportFileDao.number] = item.number ?: item.id.toString()
                        this[ReportFileDao.name] = item.id.toString()
                        this[ReportFileDao.active] = item.active
                            ?: throw IllegalArgumentException("ReportFile cannot be saved, the active flag is null! $item")
                        this[ReportFileDao.revision] = item.revision ?: throw IllegalArgumentException("ReportFile cannot be saved, the revision is null! $item")
                        this[ReportFileDao.document] = item
                        this[ReportFileDao.filename] = item.fileName
                        this[ReportFileDao.type] = item.typeAsString
                    }
                }
                if (maxRevision != null) {
                    // The revision is recorded in the same transaction, so the stored revision
                    // advances only together with the rows written here.
                    Revisions.updateRevision(maxRevision, ReportFileDao.tableName, db)
                }
            }
        }
        // This runs after the lock is released. It receives the page and the raw results,
        // including items that were just deleted.
        storeConfig.progressTracker?.invoke(ReportFile::class, page, pageResults)
    }
}
