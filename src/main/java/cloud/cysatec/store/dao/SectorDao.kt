/*
 * Mirrors sectors from the cloud API, or from another database, into a local Exposed table with
 * one row per sector, keyed by id and holding the whole sector as JSON. update reads batches in
 * revision order and applies each one inside a transaction held under the database's mutex. Each
 * batch deletes inactive sectors, upserts the rest, then records the batch's highest revision so
 * the next run can resume from it. updateById refreshes a single sector the same way.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.client.sectors
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.Sector
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import kotlin.sequences.chunked
import kotlin.text.substringAfterLast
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

object SectorDao : DocumentDao<Sector>("sector") {
	override val id = uuid("id")
	/**
	 * The index on number is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is
	 * why the write paths delete other rows that share a number.
	 */
	override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
	override val name = varchar("name", 255).index()
	override val active = bool("active").index()
	override val revision = long("revision").index()
	/**
	 * The column type is fixed once, when the object is first initialised.
	 */
	override val document = if (CloudApiStore.useJsonB) {
		jsonb("document", CloudApiStore.json, Sector.serializer())
	} else {
		json("document", CloudApiStore.json, Sector.serializer())
	}
	override val primaryKey get() = PrimaryKey(id)

	override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
		val mutex = CloudApiStore.getMutex(db)
		// Creates the table before getMaxRevision reads it.
		mutex.withLock { transaction(db) { SchemaUtils.create(this@SectorDao) } }
		val currentMaxRevision = getMaxRevision(db)
		val isNotInitialSync = currentMaxRevision != 0L
		// An empty table (max revision 0) asks for deleted sectors only if initializeWithDeleted
		// is set.
		val includeDeleted = currentMaxRevision > 0L || storeConfig.initializeWithDeleted
		if (cloudRevision != null && cloudRevision == currentMaxRevision) return
		if (sourceDb != null) { // Check source db first, in case table does not exist
			val tables = transaction(sourceDb) { SchemaUtils.listTables() }
			// Strips any schema prefix before comparing, so "public.sector" matches "sector".
			if (tables.none { it.substringAfterLast('.') == tableName }) return@update
		}
		val flow = if (sourceDb != null) {
			// Example: 250 source rows with pageSize 100 give pages of 100, 100 and 50. Each page
			// has count set to its size and the other counters set to -1.
			getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
		} else {
			revisionBasedAutoPaging { rev ->
				client.sectors.getSectors {
					// The first request, where rev is null, starts from the locally stored
					// revision.
					revision = rev ?: currentMaxRevision
					sort = "revision"
					this.includeDeleted = includeDeleted
					size = storeConfig.pageSize
				}
			}
		}
		flow.collect { (pageResults, page) ->
			val (items, deleted) = pageResults.partition { (it.active == true) || storeConfig.keepDeleted }
			val deletedIds = deleted.mapNotNull { it.id }
			// Null revisions count as 0. Revisions [5, null, 9] give 9, and an all-zero page gives
			// null, so the stored revision stays unchanged.
			val maxRevision = pageResults.maxOfOrNull { it.revision ?: 0L }?.takeIf { it != 0L }
			mutex.withLock {
				transaction(db) {
					if (deletedIds.isNotEmpty()) {
						deleteWhere { id inList deletedIds }
					}
					if (items.isNotEmpty()) {
						if (CloudApiStore.uniqueIndexOnNumber) {
							for (item in items) {
								// Only check duplicates if this is not the initial sync or the revision is higher than the cloud revision
								if (isNotInitialSync || (item.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L)) {
									val id = item.id ?: throw IllegalArgumentException("Attendance cannot be saved, the id is null! $item")
									val number = item.number ?: throw IllegalArgumentException("Attendance cannot be saved, the number is null! $item")
									// Clears any row with the same number under another id, so the
									// upsert does not break the unique index.
									deleteWhere { (this@SectorDao.number eq number) and (this@SectorDao.id neq id) }
								}
							}
						}
						batchUpsert(items) {
							this[SectorDao.id] = it.id ?: throw IllegalArgumentException("Sector cannot be saved, the id is null! $it")
							this[SectorDao.number] = it.number ?: throw IllegalArgumentException("Sector cannot be saved, the number is null! $it")
							// The name falls back to the id as text.
							this[SectorDao.name] = it.name ?: it.id?.toString() ?: throw IllegalArgumentException("Sector cannot be saved, the name is null! $it")
							this[SectorDao.active] = it.active ?: throw IllegalArgumentException("Sector cannot be saved, the active flag is null! $it")
							this[SectorDao.revision] = it.revision ?: throw IllegalArgumentException("Sector cannot be saved, the revision is null! $it")
							this[SectorDao.document] = it
						}
					}
					if (maxRevision != null) {
						// Runs in the same transaction as the data, so the stored revision never
						// gets ahead of the rows.
						Revisions.updateRevision(maxRevision, tableName, db)
					}
				}
			}
			// Called once per page, after that page's transaction has finished.
			storeConfig.progressTracker?.invoke(Sector::class, page, pageResults)
		}
	}

	override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock { transaction(db) { SchemaUtils.create(this@SectorDao) } }
		val result = client.sectors.getSector(id.toString())
		mutex.withLock {
			transaction(db) {
				// Deletes when active is not true and keepDeleted is off.
				if (storeConfig.keepDeleted || result.active == true) {
					// The !! on number throws if the API returns a sector without one.
					deleteOthersWithNumber(result.number!!, id)
					upsert(SectorDao.id) {
						it[SectorDao.id] = id
						it[number] = result.number!!
						it[name] = result.name ?: id.toString()
						it[active] = result.active!!
						it[revision] = result.revision!!
						it[document] = result
					}
				} else {
					// Removes a sector that is inactive or has no active flag.
					deleteWhere { this.id eq id }
				}
			}
		}
	}
}
