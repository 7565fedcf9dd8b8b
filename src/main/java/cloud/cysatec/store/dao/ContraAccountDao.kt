/*
 * Mirrors contra accounts from the cloud API into a local Exposed table keyed by id, with the
 * whole record stored as a JSON or JSONB document. A full update creates the table and reads the
 * local maximum revision. It then pulls pages either from another local database or from
 * revision-based API paging. Each page deletes inactive rows, upserts the rest and records its
 * highest revision. Every write holds the per-database mutex from CloudApiStore.getMutex.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.contraAccounts
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ContraAccount
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.upsert
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

object ContraAccountDao : DocumentDao<ContraAccount>("contra_account") {
	override val id = uuid("id")
	/**
	 * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, and update checks
	 * that same flag before clearing rows that share a number.
	 */
	override val number = varchar("number", 255).index(
		isUnique = CloudApiStore.uniqueIndexOnNumber
	)
	override val name = varchar("name", 255).index()
	override val active = bool("active").index()
	override val revision = long("revision").index()
	/**
	 * The column type is fixed once, when the object is initialized; both variants serialize with
	 * CloudApiStore.json.
	 */
	override val document = if (CloudApiStore.useJsonB)
		jsonb<ContraAccount>(
			"document",
			CloudApiStore.json
		)
	else json<ContraAccount>(
		"document",
		CloudApiStore.json
	)

	override val primaryKey get() = PrimaryKey(id)

	override suspend fun update(
		client: CloudApiClient,
		storeConfig: CloudApiStore.StoreConfig,
		db: Database,
		cloudRevision: Long?,
		sourceDb: Database?,
	) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock {
			transaction(db) {
				SchemaUtils.create(ContraAccountDao)
			}
		}
		val currentMaxRevision = getMaxRevision(db)
		// A stored maximum of 0 counts as the initial sync. Deleted records are requested on every
		// later sync, but on the first sync only when initializeWithDeleted is set.
		val isNotInitialSync = currentMaxRevision != 0L
		val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
		// If the cloud and local revisions match, for example both 120, there is nothing to fetch.
		if (cloudRevision != null && cloudRevision == currentMaxRevision) return
		if (sourceDb != null) {
			// Listed table names may carry a schema prefix, so only the text after the last dot is
			// compared.
			val tableExists =
				transaction(sourceDb) { SchemaUtils.listTables().any { it.substringAfterLast('.') == tableName } }
			if (!tableExists) return
		}
		(if (sourceDb != null)
			getAll(includeDeleted, sourceDb, currentMaxRevision)
				.chunked(storeConfig.pageSize)
				.asFlow()
				.map {
					// Local pages have no paging metadata, so the fields without a value here are
					// set to -1 and collect handles both sources alike.
					Pair(
						it,
						ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
					)
				}
		else revisionBasedAutoPaging { lastRevision ->
			client.contraAccounts.getContraAccounts {
				// The first request starts at the local maximum; later requests use the revision
				// passed in by the pager, with results sorted by revision.
				this.revision = lastRevision ?: currentMaxRevision
				this.sort = "revision"
				this.includeDeleted = includeDeleted
				this.size = storeConfig.pageSize
			}
		}).collect { (list, page) ->
			val (inserts, deletes) = list.partition { it.active == true || storeConfig.keepDeleted }
			val deletedIds = deletes.mapNotNull { it.id }
			// An empty page or a top revision of 0 gives null, which leaves the stored revision
			// unchanged.
			val maxRevision = list.maxOfOrNull { it.revision ?: 0L }
				.takeIf { it != 0L }
			mutex.withLock {
				transaction(db) {
					if (deletedIds.isNotEmpty()) {
						ContraAccountDao.deleteWhere { ContraAccountDao.id inList deletedIds }
					}
					if (inserts.isNotEmpty()) {
						if (CloudApiStore.uniqueIndexOnNumber) {
							// Drop rows that hold the same number under another id
							inserts.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
								.forEach {
									val id = it.id
									requireNotNull(id) { "Attendance cannot be saved, the id is null! $it" }
									val number = it.number
									requireNotNull(number) { "Attendance cannot be saved, the number is null! $it" }
									deleteWhere { (ContraAccountDao.number eq number) and (ContraAccountDao.id neq id) }
								}
						}
						// A null id, number, active flag or revision throws here and rolls back
						// the whole page's transaction.
						batchUpsert(inserts) {
							this[ContraAccountDao.id] = requireNotNull(it.id) {
								"ContraAccount cannot be saved, the id is null! $it"
							}
							this[ContraAccountDao.number] = requireNotNull(it.number) {
								"ContraAccount cannot be saved, the number is null! $it"
							}
							// The name column holds the id
							this[ContraAccountDao.name] = it.id.toString()
							this[ContraAccountDao.active] = requireNotNull(it.active) {
								"ContraAccount cannot be saved, the active flag is null! $it"
							}
							this[ContraAccountDao.revision] = requireNotNull(it.revision) {
								"ContraAccount cannot be saved, the revision is null! $it"
							}
							this[ContraAccountDao.document] = it
						}
					}
					// The revision is written in the same transaction as the rows, so the two
					// cannot drift apart.
					maxRevision?.let {
						Revisions.updateRevision(it, tableName, db)
					}
				}
			}
			// The progress callback runs once per page, after the lock is released.
			storeConfig.progressTracker?.invoke(ContraAccount::class, page, list)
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
				SchemaUtils.create(ContraAccountDao)
			}
		}
		// The item is fetched outside the lock, so the network call never blocks other writers.
		val item = client.contraAccounts.getContraAccount(id.toString())
		mutex.withLock {
			transaction(db) {
				if (!storeConfig.keepDeleted && item.active != true) {
					deleteWhere { ContraAccountDao.id eq id }
				} else {
					// This runs whether or not uniqueIndexOnNumber is set, and a null number or
					// flag throws NullPointerException.
					deleteOthersWithNumber(item.number!!, id)
					upsert(ContraAccountDao.id) {
						it[ContraAccountDao.id] = id
						it[number] = item.number!!
						it[name] = id.toString()
						it[active] = item.active!!
						it[revision] = item.revision!!
						it[document] = item
					}
				}
			}
		}
	}
}
