/*
 * Keeps a local database table of inventories in step with the cloud API, either by paging through
 * the API in revision order or by copying rows from another database. `update` creates the table
 * if needed and reads the highest stored revision. It stops early when that revision matches the
 * cloud's, then handles each page: it deletes inactive items, clears rows that share a number,
 * upserts the rest and records the page's highest revision. `updateById` applies the same
 * save-or-delete rule to one fetched inventory. Every write takes the target database's mutex,
 * held per step and not across the whole sync.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.client.inventories
import cloud.cysatec.client.revisionBasedAutoPaging
import cloud.cysatec.model.Inventory
import cloud.cysatec.model.ResultList
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.Revisions
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.batchUpsert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.json.jsonb
import org.jetbrains.exposed.sql.json.json
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import java.util.UUID

object InventoryDao : DocumentDao<Inventory>(tableName = "inventory") {
    override val id: Column<UUID> = uuid("id")
    override val number = varchar("number", 255).index(isUnique = CloudApiStore.uniqueIndexOnNumber)
    override val name = varchar("name", 255).index()
    override val active = bool("active").index()
    override val revision = long("revision").index()
    /**
     * The column type is fixed once, when the object is first initialised.
     */
    override val document = if (CloudApiStore.useJsonB) {
        jsonb("document", CloudApiStore.json, Inventory.serializer())
    } else {
        json("document", CloudApiStore.json, Inventory.serializer())
    }

    override val primaryKey: PrimaryKey get() = PrimaryKey(id)
    override suspend fun update(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, cloudRevision: Long?, sourceDb: Database?) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                // auto create table if not exist
                SchemaUtils.create(this@InventoryDao)
            }
        }

        val currentMaxRevision = getMaxRevision(db)

        // A stored maximum of zero counts as a table that has never been synchronised.
        val alreadySynchronized = currentMaxRevision != 0L

        // This is false only for a table that has never synchronised when `initializeWithDeleted`
        // is off. For example, a maximum of 0 with that flag false skips deleted items. Once any
        // positive revision is stored, deleted items are always requested so later deactivations
        // reach the table.
        val includeDeleted = !(currentMaxRevision <= 0L && !storeConfig.initializeWithDeleted)

        // A null `cloudRevision` never equals the stored `Long`, so the sync goes ahead.
        if (cloudRevision == currentMaxRevision) return

        // If the source database lacks this table, there is nothing to copy. Only the part after
        // the last dot is compared, so schema-qualified names still match.
        if (sourceDb != null && transaction(sourceDb) {
                !SchemaUtils.listTables().any { it.substringAfterLast('.') == this@InventoryDao.tableName }
            }) {
            return
        }

        // Local rows are split into `pageSize` chunks, and each chunk is paired with a
        // `ResultList` built from it. This lets the `collect` below treat both sources the same
        // way.
        val items = (sourceDb?.let { local ->
            getAll(includeDeleted, local, currentMaxRevision).chunked(storeConfig.pageSize).asFlow().map { results -> results to ResultList(-1, mapOf(), null, -1, results, results.size, -1) }
        } ?: revisionBasedAutoPaging { revision ->
            client.inventories.getInventories {
                // The first request starts at the stored maximum, and later requests use the
                // revision passed in by the paging helper.
                this.revision = revision ?: currentMaxRevision
                this.sort = "revision"
                this.includeDeleted = includeDeleted
                size = storeConfig.pageSize

            }
        })

        // Items with `active` true, or every item when `keepDeleted` is set, are saved. Items
        // whose `active` is false or null are otherwise deleted.
        items.collect { (results, page) ->
            val (saveItems, deletedItems) = results.partition { it.active == true || storeConfig.keepDeleted }

            val deleted = deletedItems.mapNotNull { it.id }

            // Null revisions count as 0. An empty page, or one whose maximum is 0, leaves the
            // recorded revision unchanged.
            val maxRevision = results.map { it.revision ?: 0L }.maxOrNull()?.takeIf { it != 0L }

            mutex.withLock {
                transaction(db) {
                    if (deleted.isNotEmpty()) {
                        deleteWhere {
                            id inList deleted
                        }
                    }
                    if (saveItems.isNotEmpty()) {
                        if (CloudApiStore.uniqueIndexOnNumber) {
                            // On a first sync, only items newer than `cloudRevision` get the
                            // number cleanup. For example, with `cloudRevision` 500 an item at 300
                            // is skipped, while an item with a null revision is kept.
                            saveItems.filter { alreadySynchronized || (it.revision
                                    ?: Long.MAX_VALUE) > (cloudRevision ?: 0L) }.forEach { inventory ->
                                val inventoryId = inventory.id ?: throw IllegalArgumentException("Inventory cannot be saved, the id is null! $inventory")
                                val inventoryNumber = inventory.number ?: throw IllegalArgumentException("Inventory cannot be saved, the number is null! $inventory")
                                // This removes other ids holding this number so the unique index
                                // does not reject the upsert below.
                                deleteWhere { (number eq inventoryNumber) and (id neq inventoryId) }
                            }
                        }

                        batchUpsert(saveItems) { inventory ->
                            this[InventoryDao.id] = inventory.id ?: throw IllegalArgumentException("Inventory cannot be saved, the id is null! $inventory")

                            this[number] = inventory.number ?: throw IllegalArgumentException("Inventory cannot be saved, the number is null! $inventory")
                            // The `name` column stores the id as text, not a name from the
                            // document.
                            this[name] = inventory.id.toString()
                            this[active] = inventory.active ?: throw IllegalArgumentException("Inventory cannot be saved, the active flag is null! $inventory")
                            this[revision] = inventory.revision ?: throw IllegalArgumentException("Inventory cannot be saved, the revision is null! $inventory")
                            this[document] = inventory
                        }
                    }
                    // The revision is written in the same transaction as the rows, so a failure
                    // rolls back both.
                    maxRevision?.let { Revisions.updateRevision(it, tableName, db) }
                }
            }

            // The tracker is called after the lock is released.
            storeConfig.progressTracker?.invoke(Inventory::class, page, results)
        }
    }

    override suspend fun updateById(client: CloudApiClient, storeConfig: CloudApiStore.StoreConfig, db: Database, id: UUID) {
        val mutex = CloudApiStore.getMutex(db)
        mutex.withLock {
            transaction(db) {
                // auto create table if not exist
                SchemaUtils.create(this@InventoryDao)
            }
        }

        // The network fetch runs outside the lock so it does not block other writers.
        val entity = client.inventories.getInventory(id.toString())

        mutex.withLock {
            transaction(db) {
                // A `keepDeleted` value of null is not equal to false, so in that case an inactive
                // entity is upserted rather than deleted.
                if (storeConfig.keepDeleted == false && entity.active != true) {
                    this@InventoryDao.deleteWhere {
                        this@InventoryDao.id eq id
                    }
                } else {
                    // The `!!` assertions throw when the fetched entity lacks a number, active
                    // flag or revision.
                    deleteOthersWithNumber(entity.number!!, id)
                    upsert(this@InventoryDao.id) {
                        it[this@InventoryDao.id] = id
                        it[number] = entity.number!!
                        it[name] = id.toString()
                        it[active] = entity.active!!
                        it[revision] = entity.revision!!
                        it[document] = entity
                    }
                }
            }
        }

        return
    }
}
