/*
 * Applies one page of synced promotions to the local table in one transaction under the shared
 * mutex. Rows not kept are deleted by id. Kept rows have other rows with the same number cleared,
 * then are upserted in one batch. The page's highest revision is recorded through Revisions in the
 * same transaction, and progress is reported only after the lock is released.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.model.Promotion
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.transactions.transaction

internal class PromotionUpdateCollector(
    val mutex: Mutex,
    val storeConfig: CloudApiStore.StoreConfig,
    val db: Database,
    val isNotInitialSync: Boolean,
    val cloudRevision: Long?,
) : FlowCollector<Pair<List<Promotion>, ResultList<Promotion>>> {
    override suspend fun emit(
        value: Pair<List<Promotion>, ResultList<Promotion>>,
    ) {
        val (pageResults, page) = value
        // Example: with keepDeleted off, an item with active false or null goes to deletedResults;
        // with keepDeleted on, every item is kept.
        val (activeResults, deletedResults) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
        val deletedIds = deletedResults.mapNotNull { it.id }
        // Example: revisions 5, null and 12 give 12; if all are null or 0 the result is 0, which
        // becomes null, and no revision is recorded.
        val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
        mutex.withLock {
            transaction(db) {
                if (deletedIds.isNotEmpty()) PromotionDao.deleteWhere { PromotionDao.id inList deletedIds }
                if (activeResults.isNotEmpty()) {
                    // On the first sync, cleanup of clashing numbers runs only for items newer
                    // than cloudRevision (a null revision counts as newest). Example:
                    // cloudRevision 100 cleans for revision 101 but not 90; on later syncs it
                    // cleans for every item.
                    if (CloudApiStore.uniqueIndexOnNumber) activeResults
                        .filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
                        .forEach { item ->
                            val itemId = item.id
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
                            val itemNumber = item.number
                                ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
                            PromotionDao.deleteWhere {
                                (PromotionDao.number eq itemNumber) and (PromotionDao.id neq itemId)
                            }
                        }
                    // If any field is null, the exception aborts the transaction, so this page's
                    // deletes and upserts are not committed.
                    PromotionDao.batchUpsert(activeResults) {
                        this[PromotionDao.id] = it.id
                            ?: throw IllegalArgumentException("Promotion cannot be saved, the id is null! $it")
                        this[PromotionDao.number] = it.number
                            ?: throw IllegalArgumentException("Promotion cannot be saved, the number is null! $it")
                        // A missing name falls back to the id as text, the same fallback
                        // updateById uses.
                        this[PromotionDao.name] = it.name
                            ?: it.id?.toString()
                            ?: throw IllegalArgumentException("Promotion cannot be saved, the name is null! $it")
                        this[PromotionDao.active] = it.active
                            ?: throw IllegalArgumentException("Promotion cannot be saved, the active flag is null! $it")
                        this[PromotionDao.revision] = it.revision
                            ?: throw IllegalArgumentException("Promotion cannot be saved, the revision is null! $it")
                        this[PromotionDao.document] = it
                    }
                }
                // Recorded in the same transaction as the rows, so the stored revision only
                // commits together with them.
                maxRevision?.let { Revisions.updateRevision(it, PromotionDao.tableName, db) }
            }
        }
        storeConfig.progressTracker
            ?.invoke(Promotion::class, page, pageResults)
    }
}
