/*
 * Drives CloudApiStore against JSON documents that CloudFiles writes into a temporary folder, and
 * checks what full syncs, delta syncs, single-document updates and table management leave in the
 * database. Each test writes documents with cloud.write and builds a store with cloud.store, which
 * can take a config block. It then runs update, updateCatching or updateById and reads rows back
 * through the DAOs or plain Exposed queries. assertEachType checks an expectation built per DAO
 * entry against every type. Revision numbers are the main probe: each assertion expects a
 * document's revision to be stored, kept as the table's maximum, or dropped.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Price
import cloud.cysatec.model.Product
import cloud.cysatec.model.Tag
import cloud.cysatec.store.CloudFiles.Companion.allTypes
import cloud.cysatec.store.CloudFiles.Companion.assertEachType
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.DAO
import cloud.cysatec.store.dao.ProductDao
import java.io.File
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.io.TempDir

class SyncTest {
    /**
     * JUnit sets this field after it constructs the test instance, with a fresh folder for each
     * test.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This is lazy because dir is injected only after construction, and an eager initializer would
     * read the lateinit field too early and throw.
     */
    private val cloud by lazy { CloudFiles(dir) }

    /**
     * Collects the revisions of every row in the entry's table, deleted ones included, so a test
     * can tell a row kept as inactive from one that was removed.
     */
    private fun CloudApiStore.revisions(entry: DAO) = entry.dao.getAll(includeDeleted = true, db = db).map { it.revision }.toSet()

    @Test
    fun `a full sync stores the active documents of every type`() = runBlocking {
        // Document 2 is inactive, and the assertions below expect a full sync to store only
        // documents 1 and 3.
        allTypes.forEach { cloud.write(it, doc(it, 1), doc(it, 2, active = false), doc(it, 3)) }
        val pages = mutableListOf<Pair<KClass<*>, List<*>>>()
        // The tracker records each reported page and checks that the documents it is handed equal
        // the page's own data.
        val store = cloud.store { progressTracker = { type, page, docs -> pages += type to docs; assertEquals(page.data, docs) } }

        store.update(allTypes)

        assertEachType({ setOf(1L, 3L) }) { store.revisions(it) }
        // The Revisions table keeps 3, the highest revision synced, under each table name.
        assertEachType({ 3L }) { Revisions.getRevision(it.dao.tableName, store.db) }
        assertEachType({ 3L }) { it.dao.getById(id(it.clazz, 3), store.db)?.revision }
        // Some DAOs store the id in the number or name column instead of the document's own value,
        // so either value is accepted.
        assertEachType({ listOf(true, true, true, 3L) }) { entry ->
            val dao = entry.dao
            val idText = id(entry.clazz, 3).toString()
            transaction(store.db) {
                val row = dao.selectAll().where { dao.id eq id(entry.clazz, 3) }.single()
                listOf(row[dao.number] in setOf("N-3", idText), row[dao.name] in setOf("name 3", idText), row[dao.active], row[dao.revision])
            }
        }
        // Sorting into DAO.entries order makes the check independent of the order in which update
        // reports types. The expectation is exactly one page per type holding its 2 active
        // documents, so allTypes must follow that same order.
        assertEquals(allTypes.map { it to 2 }, pages.map { (type, docs) -> type to docs.size }.sortedBy { DAO.entries.indexOfFirst { e -> e.clazz == it.first } })
    }

    /**
     * Syncs documents 1, 2 (inactive) and 3, then changes the cloud side. Document 1 gets revision
     * 4 and a new name, document 3 gets revision 6 and is deactivated, and document 5 is new. A
     * second update then brings the store up to date.
     */
    private suspend fun deltaOfEveryType(keepDeleted: Boolean): CloudApiStore {
        allTypes.forEach { cloud.write(it, doc(it, 1), doc(it, 2, active = false), doc(it, 3)) }
        val store = cloud.store { this.keepDeleted = keepDeleted }
        store.update(allTypes)
        allTypes.forEach {
            cloud.write(it, doc(it, 1, revision = 4, name = "changed"), doc(it, 2, active = false), doc(it, 3, revision = 6, active = false), doc(it, 5))
        }
        store.update(allTypes)
        return store
    }

    @Test
    fun `a delta sync upserts changed and new documents and deletes deactivated ones`() = runBlocking {
        val store = deltaOfEveryType(keepDeleted = false)
        // Document 3 is gone while 1 and 5 are present, and document 2 was never stored.
        assertEachType({ setOf(4L, 5L) }) { store.revisions(it) }
        // The maximum stays at 6 even though the row that carried it was deleted.
        assertEachType({ 6L }) { it.dao.getMaxRevision(store.db) }
        assertEachType({ 4L }) { it.dao.getById(id(it.clazz, 1), store.db)?.revision }
    }

    @Test
    fun `with keepDeleted a deactivated document stays inactive`() = runBlocking {
        val store = deltaOfEveryType(keepDeleted = true)
        // The deactivated document 3 stays as a row, but getAll without includeDeleted leaves it
        // out.
        assertEachType({ setOf(4L, 5L, 6L) }) { store.revisions(it) }
        assertEachType({ setOf(4L, 5L) }) { it.dao.getAll(db = store.db).map { doc -> doc.revision }.toSet() }
    }

    @Test
    fun `updateCatching stores the types it can and names those it can't`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1))
        // The only Price document has no revision, and the test expects the Price type to fail
        // because of it.
        cloud.write(Price::class, doc(Price::class, 1, revision = null))
        val store = cloud.store()

        val result = store.updateCatching(arrayOf(Product::class, Price::class))

        // Types are grouped by outcome, true for stored and false for failed, and the Price
        // failure does not stop Product from being stored.
        assertEquals(mapOf(true to listOf<KClass<*>>(Product::class), false to listOf(Price::class)), result)
        assertEquals(1L, ProductDao.count(store.db))
    }

    @Test
    fun `updateById upserts one document of every type and deletes it once inactive`() = runBlocking {
        allTypes.forEach { cloud.write(it, doc(it, 1), doc(it, 2)) }
        val store = cloud.store()
        // Uses the DAO-typed form for document 1 of every entry, and the reified form below stores
        // a second product.
        DAO.entries.forEach { store.updateById(id(it.clazz, 1), it.dao) }
        store.updateById<Product>(id(Product::class, 2))
        // Removing revision 2 lets one expectation cover every type, since only Product also holds
        // document 2.
        assertEachType({ setOf(1L) }) { store.revisions(it) - 2L }
        assertEquals(setOf(1L, 2L), store.revisions(DAO.PRODUCT))

        // Document 1 comes back with a higher revision and inactive, which must remove the row
        // entirely, not just mark it deleted.
        allTypes.forEach { cloud.write(it, doc(it, 1, revision = 3, active = false)) }
        DAO.entries.forEach { store.updateById(id(it.clazz, 1), it.dao) }
        assertEachType({ emptySet() }) { store.revisions(it) - 2L }
    }

    @Test
    fun `updateById stores a document without name under its id and deletes one without active flag, as a sync does`() = runBlocking {
        allTypes.forEach { cloud.write(it, doc(it, 1, name = null), doc(it, 2)) }
        val store = cloud.store()
        // A document without a name must not make updateById throw, and its name column then holds
        // its id text.
        assertEachType({ null }) { runCatching { store.updateById(id(it.clazz, 1), it.dao) }.exceptionOrNull()?.toString() }
        assertEachType({ id(it.clazz, 1).toString() }) { entry ->
            val dao = entry.dao
            transaction(store.db) { dao.selectAll().where { dao.id eq id(entry.clazz, 1) }.singleOrNull()?.get(dao.name) }
        }

        // A document with no active flag counts as inactive and is deleted.
        allTypes.forEach { cloud.write(it, doc(it, 1, revision = 3, active = null)) }
        assertEachType({ null }) { runCatching { store.updateById(id(it.clazz, 1), it.dao) }.exceptionOrNull()?.toString() }
        assertEachType({ emptySet() }) { store.revisions(it) }
    }

    @Test
    fun `updateById stores a price or report file without number under its id, as a sync does`() = runBlocking {
        val types = listOf(DAO.PRICE, DAO.REPORT_FILE)
        types.forEach { cloud.write(it.clazz, doc(it.clazz, 1, number = null)) }
        val store = cloud.store()
        types.forEach { store.updateById(id(it.clazz, 1), it.dao) }
        // Each type is looked up with its id text as the number and must give just the one row, of
        // revision 1.
        assertEquals(types.map { listOf(1L) }, types.map { e -> e.dao.getByNumber(id(e.clazz, 1).toString(), db = store.db).map { it.revision } })
    }

    @Test
    fun `an update for another account clears the store unless told not to`() = runBlocking {
        // This product goes into the database under the first account.
        cloud.write(Product::class, doc(Product::class, 1))
        cloud.store().update(arrayOf(Product::class))

        val other = CloudFiles(File(dir, "other").apply { mkdirs() })
        // Opens the same database file with another account's client, and the count below shows
        // the earlier row survives the switch when clearing is off.
        val keeping = CloudApiStore(other.client, dbFile = File(dir, "store.db"), storeConfig = { clearDatabaseOnAccountChange = false })
        keeping.update(arrayOf(Tag::class))
        assertEquals(other.accountId, CloudAccount.getId(keeping.db))
        assertEquals(1L, ProductDao.count(keeping.db))

        val clearing = CloudApiStore(cloud.client, dbFile = File(dir, "store.db"))
        // Switching back under the default config empties the tables and records the first account
        // again, and a later Product update fills them anew.
        clearing.update(arrayOf(Tag::class))
        assertEquals(cloud.accountId, CloudAccount.getId(clearing.db))
        assertEquals(0L, ProductDao.count(clearing.db))
        clearing.update(arrayOf(Product::class))
        assertEquals(1L, ProductDao.count(clearing.db))
    }

    @Test
    fun `createTables creates the tables asked for and clearStore empties those that exist`() = runBlocking {
        val store = cloud.store()
        // Creating only the product table still brings the cloudaccount and revisions tables along
        // with it.
        store.createTables(setOf(ProductDao))
        assertEquals(setOf("cloudaccount", "product", "revisions"), store.tables())

        cloud.write(Product::class, doc(Product::class, 1))
        store.update(arrayOf(Product::class))
        // clearStore deletes the rows but keeps the tables.
        store.clearStore()
        assertEquals(0L, ProductDao.count(store.db))
        assertEquals(setOf("cloudaccount", "product", "revisions"), store.tables())

        // With no argument, every DAO table is created alongside the two bookkeeping tables.
        store.createTables()
        assertEquals(DAO.entries.map { it.dao.tableName }.toSet() + setOf("cloudaccount", "revisions"), store.tables())
    }
}
