package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getRentals
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Rental
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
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
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.json.jsonb
import java.util.UUID

/**
 * Exposed table mapping for [Rental].
 *
 * The document itself is stored as JSONB / JSON in the [document] column.
 * The other columns contain shortcuts for the database in order to make querying
 * and linking more efficient or to enforce unique constraints.
 */
object RentalDao : DocumentDao<Rental>("rental") {
  override val id = uuid("id")
  override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
  override val name = varchar("name", 255).index()
  override val active = bool("active").index()

  override val revision = long("revision").index()
  override val document = if (CloudApiStore.useJsonB) {
    jsonb<Rental>("document", CloudApiStore.json)
  } else {
    json<Rental>("document", CloudApiStore.json)
  }

  override val primaryKey: PrimaryKey get() = PrimaryKey(id)

  /**
   * Fetch new or updated [Rental]s and ensure they are up to date in
   * the local database. If [sourceDb] is given, the entries are read from it
   * instead of the [CloudApiClient]. Nothing is done when [cloudRevision]
   * equals the current max revision of the local database.
   */
  override suspend fun update(
    client: CloudApiClient,
    storeConfig: CloudApiStore.StoreConfig,
    db: Database,
    cloudRevision: Long?,
    sourceDb: Database?
  ) {
    // The same mutex guards every write to this database, so table creation and page writes never
    // overlap with other writers that use it.
    val mutex = CloudApiStore.getMutex(db)

    // make sure the table exists (in its own transaction)
    mutex.withLock { transaction(db) { SchemaUtils.create(RentalDao) } }

    val currentMaxRevision = getMaxRevision(db)
    // A local max revision of 0 counts as an initial sync. Deleted entries are then only requested
    // if initializeWithDeleted is set, since an empty table has nothing to remove.
    val isNotInitialSync = currentMaxRevision != 0L
    val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted

    // A null cloudRevision never matches, so the sync always runs.
    if (cloudRevision == currentMaxRevision) return // already up to date

    // check if the source database contains the table
    if (sourceDb != null) {
      // listTables may return schema-qualified names, so only the part after the last dot is
      // compared.
      if (!transaction(sourceDb) {
          SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName }
        }
      ) {
        // if the table does not exist, we skip synchronizing
        return
      }
    }

    val flow = if (sourceDb != null) {
      // The source rows are split into pages of pageSize. Each page's ResultList carries the chunk
      // and its size, with -1 or empty for the other fields.
      getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
        it to ResultList(-1, emptyMap(), null, -1, it, it.size, -1)
      }
    } else {
      revisionBasedAutoPaging { revision ->
        client.getRentals().getRentals {
          // The first request starts at the local max revision. Later pages use the revision
          // supplied by revisionBasedAutoPaging.
          this.revision = revision ?: currentMaxRevision
          this.sort = "revision"
          this.includeDeleted = includeDeleted
          this.size = storeConfig.pageSize
        }
      }
    }

    // For each updated Rental
    flow.collect { (pageResults, page) ->
      val (list, deleted) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
      val deletedIds = deleted.mapNotNull(Rental::id) // delete all manually deleted models from local db
      // This is null for an empty page or when all revisions are 0 or null, and then no revision
      // is recorded. For example, revisions 5, null and 9 give 9.
      val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }.takeIf { it != 0L }

      mutex.withLock {
        transaction(db) {
          // delete all deleted models
          if (deletedIds.isNotEmpty()) RentalDao.deleteWhere { id inList deletedIds }

          if (list.isNotEmpty()) {
            // On an initial sync, only entries newer than cloudRevision, or without a revision,
            // are cleared by number.
            if (CloudApiStore.uniqueIndexOnNumber) {
              // remove other entries with the same number to keep the unique index intact
              for (item in list.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }) {
                val itemId = requireNotNull(item.id) { "Attendance cannot be saved, the id is null! $item" }
                val itemNumber = requireNotNull(item.number) { "Attendance cannot be saved, the number is null! $item" }

                // This deletes the row holding this number under another id first, so the upsert
                // does not violate the unique index.
                RentalDao.deleteWhere {
                  RentalDao.number eq itemNumber and (RentalDao.id neq itemId)
                }
              }
            }

            // add all loaded models to the local database
            RentalDao.batchUpsert(list) { rental ->
              this[RentalDao.id] = requireNotNull(rental.id) { "Rental cannot be saved, the id is null! $rental" }
              this[RentalDao.number] = requireNotNull(rental.number) { "Rental cannot be saved, the number is null! $rental" }
              this[RentalDao.name] = rental.id.toString()
              this[RentalDao.active] = requireNotNull(rental.active) { "Rental cannot be saved, the active flag is null! $rental" }
              this[RentalDao.revision] = requireNotNull(rental.revision) { "Rental cannot be saved, the revision is null! $rental" }
              this[RentalDao.document] = rental
            }
          }

          // The revision is stored in the same transaction as the rows, so a failed page does not
          // advance it.
          maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
        }
      }

      // inform progress listener
      storeConfig.progressTracker?.invoke(Rental::class, page, pageResults)
    }
  }

  /**
   * Fetch a single [Rental] with the specific [id] and ensure that it is up to date in
   * the local database.
   */
  override suspend fun updateById(
    client: CloudApiClient,
    storeConfig: CloudApiStore.StoreConfig,
    db: Database,
    id: UUID
  ) {
    val mutex = CloudApiStore.getMutex(db)
    // make sure the table exists
    mutex.withLock { transaction(db) { SchemaUtils.create(RentalDao) } }
    // The fetch happens outside the lock, so the network call never holds the mutex.
    val item = client.getRentals().getRental(id.toString())

    mutex.withLock {
      transaction(db) {
        if (!storeConfig.keepDeleted && item.active != true) {
          // delete manually removed models
          RentalDao.deleteWhere { RentalDao.id eq id }
        } else {
          deleteOthersWithNumber(item.number!!, id)
          // upsert updated models
          RentalDao.upsert(RentalDao.id) {
            it[RentalDao.id] = id
            it[RentalDao.name] = id.toString()
            it[RentalDao.number] = item.number!!
            it[RentalDao.active] = item.active!!
            it[RentalDao.revision] = item.revision!!
            it[RentalDao.document] = item
          }
        }
      }
    }
  }
}
