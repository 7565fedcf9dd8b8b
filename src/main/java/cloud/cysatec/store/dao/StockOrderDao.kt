/*
 * Mirrors stock orders into a local table, either from the cloud API or from another database,
 * storing each order whole as a JSON document beside indexed id, number, name, active and revision
 * columns. update pages through orders by revision, deletes inactive ones unless deleted orders
 * are kept, clears number clashes, upserts the rest and records the highest revision per batch.
 * updateById refreshes one order the same way. Both create the table first and make every write
 * under the per-database mutex from CloudApiStore.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getStockOrders
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.StockOrder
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

object StockOrderDao : DocumentDao<StockOrder>("stock_order") {
  override val id = uuid("id")
  /**
   * Uniqueness depends on a store flag, which is why the write paths remove rows that share a
   * number but have a different id.
   */
  override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
  override val name = varchar("name", 255).index()
  override val active = bool("active").index()
  override val revision = long("revision").index()
  /**
   * The document column is jsonb or json depending on CloudApiStore.useJsonB, and both are
   * serialized with CloudApiStore.json.
   */
  override val document = if (CloudApiStore.useJsonB) jsonb<StockOrder>("document", CloudApiStore.json)
  else json<StockOrder>("document", CloudApiStore.json)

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
    mutex.withLock {
      transaction(db) {
        SchemaUtils.create(this@StockOrderDao)
      }
    }
    val currentMaxRevision = getMaxRevision(db)
    // A stored maximum of 0 counts as the initial sync. After that, deleted orders are always
    // requested, but on the first sync only if initializeWithDeleted is set.
    val isNotInitialSync = currentMaxRevision != 0L
    val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted


    // When the caller's cloud revision equals the stored maximum, there is nothing newer to fetch.
    if (cloudRevision != null && cloudRevision == currentMaxRevision) {
      return
    }

    if (sourceDb != null) {
      val existing = transaction(sourceDb) {
        // Table names are compared without any schema prefix, and a source database without this
        // table ends the update.
        SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
      }
      if (!existing) return
    }


    val flow = if (sourceDb != null) {
      getAll(includeDeleted, sourceDb, currentMaxRevision)
        .chunked(storeConfig.pageSize)
        .asFlow()
        .map { it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1) }
    } else {
      revisionBasedAutoPaging { revision ->
        client.getStockOrders().getStockOrders {
          // A null revision from the pager falls back to the stored maximum, and sorting by
          // revision is what lets paging advance.
          this.revision = revision ?: currentMaxRevision
          this.sort = "revision"
          this.includeDeleted = includeDeleted
          this.size = storeConfig.pageSize
        }
      }
    }



    flow.collect { (content, resultList) ->
      val (active, deleted) = content.partition { (it.active == true) || storeConfig.keepDeleted }
      val (deletedResults, _) = deleted.mapNotNull { it.id } to active
      // Null revisions count as 0. For revisions [null, 5, 7] this gives 7, while an all-null
      // batch gives null and the revision table is left alone.
      val maxRevisionInBatch = content.maxOfOrNull { it.revision?:0L }?.takeIf { it != 0L }

      mutex.withLock {
        transaction(db) {
          if (deletedResults.isNotEmpty()) {
            this@StockOrderDao.deleteWhere { id inList deletedResults }
          }
          //delete unique clashes inside the transaction
          if (active.isNotEmpty()) {
            if (CloudApiStore.uniqueIndexOnNumber) {
              // On the initial sync, only orders newer than cloudRevision get clash removal. With
              // cloudRevision 100, an order at 80 is skipped, while a null revision counts as
              // Long.MAX_VALUE and is kept.
              active.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                .forEach {
                  val id = it.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! " + it)
                  val number = it.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! " + it)
                  // Removes rows with the same number but another id, so the upsert below cannot
                  // break the unique index.
                  this@StockOrderDao.deleteWhere {
                    (this@StockOrderDao.number eq number) and (this@StockOrderDao.id neq id)
                  }
                }
            }
            this@StockOrderDao.batchUpsert(active) {
              this[this@StockOrderDao.id] = it.id ?: throw IllegalArgumentException("StockOrder cannot be saved, the id is null! " + it)
              this[this@StockOrderDao.number] = it.number ?: throw IllegalArgumentException("StockOrder cannot be saved, the number is null! " + it)
              // The name column is filled with the id text.
              this[this@StockOrderDao.name] = it.id.toString()
              this[this@StockOrderDao.active] = it.active ?: throw IllegalArgumentException("StockOrder cannot be saved, the active flag is null! " + it)
              this[this@StockOrderDao.revision] = it.revision ?: throw IllegalArgumentException("StockOrder cannot be saved, the revision is null! " + it)
              this[this@StockOrderDao.document] = it
            }
          }
          // The revision is saved in the same transaction as the rows, so a thrown exception rolls
          // both back.
          if (maxRevisionInBatch != null) {
            Revisions.updateRevision(
              maxRevisionInBatch, tableName, db
            )
          }
        }
      }

      // Runs once per batch, after the lock is released.
      storeConfig.progressTracker?.invoke(
        StockOrder::class,
        resultList,
        content
      )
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
        SchemaUtils.create(StockOrderDao)
      }
    }
    // The fetch happens outside the mutex, so the network call does not hold the lock.
    val entity = client.getStockOrders().getStockOrder(id.toString())
    mutex.withLock {
      transaction(db) {
        // Entities that are not active, a null flag included, are removed unless
        // keepDeleted is set.
        if (!storeConfig.keepDeleted && true != entity.active) deleteWhere { this@StockOrderDao.id eq id }
        else {
          // A null number, active flag or revision throws at the !! operators inside the
          // transaction, which rolls back the clash removal as well.
          deleteOthersWithNumber(entity.number!!, id)
          upsert(
            this@StockOrderDao.id
          ) {
            it[this@StockOrderDao.id] = id
            it[this@StockOrderDao.number] = entity.number!!
            it[this@StockOrderDao.name] = id.toString()
            it[this@StockOrderDao.active] = entity.active!!
            it[this@StockOrderDao.revision] = entity.revision!!
            it[document] = entity
          }
        }
      }
    }
  }
}
