/*
 * Maps images to a table keyed by id, with number, name, active flag and revision as indexed
 * columns and the whole image stored as JSON. update pulls images page by page, either from the
 * cloud API ordered by revision or from another database, and applies each page to db in one
 * transaction. In that transaction, inactive images are removed, the rest are upserted and the
 * page's highest revision is recorded. updateById does the same for a single image fetched by id.
 * Both methods create the table first and hold the per-database mutex from CloudApiStore around
 * every write.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getImages
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Image
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.CloudApiStore.StoreConfig
import cloud.cysatec.store.Revisions
import java.util.UUID
import kotlinx.coroutines.flow.Flow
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

object ImageDao : DocumentDao<Image>("image") {
	override val id = uuid("id")
	/**
	 * The index is unique only when CloudApiStore.uniqueIndexOnNumber is set, which is also the
	 * condition for the per-number cleanup before each batch upsert.
	 */
	override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
	override val name = varchar("name", 255).index()
	override val active = bool("active").index()
	override val revision = long("revision").index()
	/**
	 * The column type is chosen once, when the object is initialised, from the store's useJsonB
	 * setting at that moment.
	 */
	override val document = if (CloudApiStore.useJsonB) {
		jsonb("document", CloudApiStore.json, Image.serializer())
	} else {
		json("document", CloudApiStore.json, Image.serializer())
	}
	
	override val primaryKey: PrimaryKey
		get() = PrimaryKey(id)
	
	override suspend fun update(client: CloudApiClient, storeConfig: StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock {
			transaction(db) {
				SchemaUtils.create(ImageDao)
			}
		}
		
		// A stored max revision of zero marks a first sync. Deleted images are then fetched only
		// if initializeWithDeleted asks for them, while later syncs always fetch them so local
		// rows can be removed.
		val currentMaxRevision = getMaxRevision(db)
		val isNotInitialSync = currentMaxRevision != 0L
		val includeDeleted = currentMaxRevision > 0 || storeConfig.initializeWithDeleted
		
		// A null cloudRevision never equals the stored maximum, so in that case the sync always
		// runs.
		if (cloudRevision == currentMaxRevision) {
			return
		}
		
		// Nothing to copy when the source database has no table for this document type
		if (
			sourceDb != null && transaction(sourceDb) {
				SchemaUtils.listTables().none { it.substringAfterLast('.') == tableName }
			}
		) {
			return
		}
		
		val imageSequence: Flow<Pair<List<Image>, ResultList<Image>>> = if (sourceDb != null) {
			// Rows from the source database are wrapped in a page without paging metadata
			getAll(includeDeleted, sourceDb, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map {
				it to ResultList<Image>(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1)
			}
		} else {
			// The first request starts at the stored maximum revision, and later ones start at the
			// revision the pager passes in.
			revisionBasedAutoPaging {
				client.getImages().getImages {
					this.revision = it ?: currentMaxRevision
					this.sort = "revision"
					this.includeDeleted = includeDeleted
					this.exportImageData = storeConfig.exportImageData
					this.size = storeConfig.pageSize
				}
			}
		}
		
		imageSequence.collect { (pageResults, page) ->
			val (allData, allDeletedData) = pageResults.partition { it.active == true || storeConfig.keepDeleted }
			val deletedIds = allDeletedData.mapNotNull { it.id }
			// Null revisions count as 0, and a page whose maximum is 0 gives null, which leaves
			// the stored revision untouched. For revisions 5, null and 7 the result is 7.
			val maxRevisionInPage = pageResults.maxOfOrNull { it.revision ?: 0 }?.takeIf { it != 0L }
			
			mutex.withLock {
				// Deletes, upserts and the revision update share one transaction, so a failure in
				// any of them rolls back the page and its revision is not recorded.
				transaction(db) {
					if (deletedIds.isNotEmpty()) {
						deleteWhere { ImageDao.id inList deletedIds }
					}
					if (allData.isNotEmpty()) {
						// On a first sync, only images newer than cloudRevision get this cleanup,
						// with a null revision treated as newest. With cloudRevision 100, an image
						// at revision 50 skips it and one at 150 gets it.
						if (CloudApiStore.uniqueIndexOnNumber) {
							// Remove other rows holding the same number so the unique index is not violated
							allData
								.filter { isNotInitialSync || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0) }
								.forEach { image ->
									val imageId = requireNotNull(image.id) { "Attendance cannot be saved, the id is null! $image" }
									val imageNumber = requireNotNull(image.number) { "Attendance cannot be saved, the number is null! $image" }
									deleteWhere { (ImageDao.number eq imageNumber) and (ImageDao.id neq imageId) }
								}
						}
						// A missing name is stored as the id text. A null id, number, active flag
						// or revision throws and aborts the transaction.
						batchUpsert(allData) { image ->
							this[ImageDao.id] = requireNotNull(image.id) { "Image cannot be saved, the id is null! $image" }
							this[number] = requireNotNull(image.number) { "Image cannot be saved, the number is null! $image" }
							this[name] = requireNotNull(image.name ?: image.id?.toString()) { "Image cannot be saved, the name is null! $image" }
							this[active] = requireNotNull(image.active) { "Image cannot be saved, the active flag is null! $image" }
							this[revision] = requireNotNull(image.revision) { "Image cannot be saved, the revision is null! $image" }
							this[document] = image
						}
					}
					if (maxRevisionInPage != null) {
						Revisions.updateRevision(maxRevisionInPage, tableName, db)
					}
				}
			}
			// Progress is reported once per page, after the lock is released.
			storeConfig.progressTracker?.invoke(Image::class, page, pageResults)
		}
	}
	
	override suspend fun updateById(client: CloudApiClient, storeConfig: StoreConfig, db: Database, id: UUID) {
		val mutex = CloudApiStore.getMutex(db)
		mutex.withLock {
			transaction(db) {
				SchemaUtils.create(ImageDao)
			}
		}
		// The fetch runs outside the mutex, so other writers on the same database are not held up
		// during the network call.
		val image = client.getImages().getImage(id.toString())
		mutex.withLock {
			transaction(db) {
				// As in the page sync, a null active flag counts as deleted.
				if (storeConfig.keepDeleted || image.active == true) {
					// The !! assertions here and below throw if the fetched image lacks a number,
					// active flag or revision, which rolls back the transaction.
					deleteOthersWithNumber(image.number!!, id)
					upsert(ImageDao.id) {
						it[this.id] = id
						it[number] = image.number!!
						it[name] = image.name ?: id.toString()
						it[active] = image.active!!
						it[revision] = image.revision!!
						it[document] = image
					}
				} else {
					// This delete removes nothing when no local row exists.
					deleteWhere { ImageDao.id eq id }
				}
			}
		}
	}
}
