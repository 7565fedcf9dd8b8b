/*
 * Keeps a local Exposed table of tags in step with the cloud API, or with another database,
 * storing each tag whole as a JSON document next to indexed id, number, name, active and revision
 * columns. update requests tags from the highest stored revision on and handles them page by page:
 * it deletes inactive rows, upserts the rest and records the page's top revision. updateById
 * refreshes a single tag. Table creation and every write run under the mutex obtained for the
 * target database, and the table is created before any revision is read.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.getTags
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.ResultList
import cloud.cysatec.model.Tag
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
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
import java.util.UUID

object TagDao : DocumentDao<Tag>("tag") {
    override val id = uuid("id")
    /**
     * Whether number is unique is set by CloudApiStore; when it is, update must first clear rows
     * holding the same number under another id.
     */
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is chosen once, when the object is initialised, so later changes to useJsonB
     * do not affect this table.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb<Tag>("document", CloudApiStore.json, Tag.serializer())
    } else {
        json<Tag>("document", CloudApiStore.json, Tag.serializer())
    }

    /**
     * Only id forms the key, so both batchUpsert and upsert detect conflicts on id alone.
     */
    override val primaryKey: PrimaryKey
        get() = PrimaryKey(id)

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
                SchemaUtils.create(TagDao)
            }
        }
        // Read after the table creation above, so the table is sure to exist.
        val currentRevision = getMaxRevision(db)
        val wasEmpty = currentRevision == 0L
        // Deleted tags are requested on the first fill only when initializeWithDeleted is set.
        // Afterwards they are always requested so that local rows can be removed; with
        // currentRevision 0 and the flag off, none are requested.
        val includeDeleted = currentRevision > 0L || storeConfig.initializeWithDeleted
        // A null cloudRevision never skips, so the sync always runs.
        if (cloudRevision != null && cloudRevision == currentRevision) {
            // already up to date with cloud
            return
        }
        if (sourceDb != null && !transaction(sourceDb) {
                SchemaUtils
                    .listTables()
                    .any {
                        // Any schema prefix is dropped before comparing, so "public.tag" matches
                        // "tag".
                        it.substringAfterLast('.') == tableName
                    }
            }) {
            // source db has no table for this entity. Skip it.
            return
        }
        // Both branches yield pairs of the tags in a page and the page itself. For a source
        // database, the rows are cut into chunks of pageSize, and each chunk's ResultList carries
        // only its data and count, with the other fields set to -1.
        val flow: Flow<Pair<List<Tag>, ResultList<Tag>>> = if (sourceDb != null) {
            getAll(includeDeleted, sourceDb, currentRevision)
                .chunked(storeConfig.pageSize)
                .asFlow()
                .map { it to ResultList(-1, emptyMap(), size = -1, data = it, count = it.size, total = -1) }
        } else {
            revisionBasedAutoPaging { pageRevision: Long? ->
                client.getTags().getTags {
                    // The first page has no page revision, so it starts from the stored revision.
                    this.revision = pageRevision ?: currentRevision
                    sort = "revision"
                    this.includeDeleted = includeDeleted
                    size = storeConfig.pageSize
                }
            }
        }
        flow
            .collect { (allList, page) ->
                // split the list to be upserted and the one to be deleted
                val (list, deleted) = allList
                    // collect active items
                    .partition {
                        // A null active flag counts as inactive, so such a tag is deleted unless
                        // keepDeleted is set.
                        it.active == true || storeConfig.keepDeleted
                    }
                // collect items to be deleted
                val deletedIds = deleted
                    .mapNotNull { it.id }
                // Null revisions count as 0, so [5, null, 9] gives 9. An empty page, or one whose
                // revisions are all 0 or null, gives null and leaves the stored revision
                // unchanged.
                val maxRevision = allList.asSequence()
                    .map { it.revision ?: 0L }
                    .maxOfOrNull { it }
                    ?.takeIf { it != 0L }
                mutex.withLock {
                    transaction(db) {
                        // delete inactive items
                        if (deletedIds.isNotEmpty()) {
                            deleteWhere {
                                TagDao.id inList deletedIds
                            }
                        }
                        // insert/update active items
                        if (list.isNotEmpty()) {
                            // On a store that was empty, only items newer than cloudRevision are
                            // checked, and an item with a null revision is always checked. For
                            // example, with cloudRevision 100, an item at revision 50 is skipped.
                            if (CloudApiStore.uniqueIndexOnNumber) {
                                // delete and replace items with the same number but a different id
                                // -> conflicts because of unique index on number
                                list
                                    .filter { !wasEmpty || (it.revision ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }
                                    .forEach { item ->
                                        val itemId =
                                            item.id
                                                ?: throw IllegalArgumentException(
                                                    "Attendance cannot be saved, the id is null! " +
                                                        item,
                                                )
                                        val itemNumber =
                                            item.number
                                                ?: throw IllegalArgumentException(
                                                    "Attendance cannot be saved, the number is null! " +
                                                        item,
                                                )
                                        // Without this delete, upserting on id would break the
                                        // unique index on number when another id already holds
                                        // that number.
                                        deleteWhere {
                                            (number eq itemNumber) and (id neq itemId)
                                        }
                                    }
                            }
                            // Any throw below leaves the transaction, which rolls back this page's
                            // deletes as well.
                            batchUpsert(list) {
                                this[TagDao.id] =
                                    it.id
                                        ?: throw IllegalArgumentException("Tag cannot be saved, the id is null! $it")
                                this[number] =
                                    it.number
                                        ?: throw IllegalArgumentException("Tag cannot be saved, the number is null! $it")
                                // A missing name falls back to the id as a string.
                                this[name] =
                                    it.name
                                        ?: it.id?.toString()
                                        ?: throw IllegalArgumentException("Tag cannot be saved, the name is null! $it")
                                this[active] =
                                    it.active
                                        ?: throw IllegalArgumentException("Tag cannot be saved, the active flag is null! $it")
                                this[revision] =
                                    it.revision
                                        ?: throw IllegalArgumentException("Tag cannot be saved, the revision is null! $it")
                                this[document] = it
                            }
                        }
                        // update revision
                        if (maxRevision != null) {
                            // The revision is written in the same transaction as the data, so a
                            // page that fails does not move it forward.
                            Revisions.updateRevision(maxRevision, tableName, db)
                        }
                    }
                }
                // notify the progress tracker
                val progressTracker = storeConfig.progressTracker ?: return@collect
                progressTracker(Tag::class, page, allList)
            }
    }

    /**
     * Re-fetches one tag by id and then either deletes it or upserts it, following the same
     * keepDeleted rule that update applies.
     */
    override suspend fun updateById(
        client: CloudApiClient,
        storeConfig: CloudApiStore.StoreConfig,
        db: Database,
        id: UUID
    ) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                SchemaUtils.create(TagDao)
            }
        }
        // The fetch runs outside the lock, so the mutex is not held during the network call.
        val tag = client.getTags().getTag(id.toString())
        mutex.withLock {
            transaction(db) {
                // Tags that are not active, a null flag included, are removed unless keepDeleted
                // is set.
                if (!storeConfig.keepDeleted && tag.active != true) {
                    TagDao.deleteWhere {
                        TagDao.id eq id
                    }
                } else {
                    // This runs whether or not number is unique, and a null number or active flag
                    // throws here.
                    deleteOthersWithNumber(tag.number!!, id)
                    TagDao.upsert(TagDao.id) {
                        it[TagDao.id] = id
                        it[number] = tag.number!!
                        it[name] = tag.name ?: id.toString()
                        it[active] = tag.active!!
                        it[revision] = tag.revision!!
                        it[document] = tag
                    }
                }
            }
        }
    }
}
