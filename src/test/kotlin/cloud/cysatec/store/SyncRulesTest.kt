/*
 * Tests the rules that a sync from the cloud files follows. These cover paging by pageSize,
 * per-type failure in updateCatching, and inactive or flagless documents as deletions. They also
 * cover skipping types whose revision is unchanged, and the initializeWithDeleted and keepDeleted
 * settings on an empty store. Each test writes documents, runs update once or twice, and inspects
 * the stored rows and revisions.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Price
import cloud.cysatec.model.Product
import cloud.cysatec.model.Tag
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.ProductDao
import java.io.File
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SyncRulesTest {
    @TempDir
    lateinit var dir: File

    private val cloud by lazy { CloudFiles(dir) }

    /**
     * Writes product documents numbered by the given revisions, so products(1, 2) gives documents
     * 1 and 2 at revisions 1 and 2.
     */
    private fun products(vararg revisions: Long) = cloud.write(Product::class, *revisions.map { doc(Product::class, it.toInt()) }.toTypedArray())

    private fun CloudApiStore.storedRevisions() = ProductDao.getAll(includeDeleted = true, db = db).map { it.revision }.toSet()

    @Test
    fun `pages end at the first empty page, also when the documents fill the last page exactly`() = runBlocking {
        val pages = mutableListOf<Int>()
        val store = cloud.store { pageSize = 2; progressTracker = { _, _, docs -> pages += docs.size } }
        products(1, 2)
        store.update(arrayOf(Product::class))
        // Two documents fill one page of 2 exactly, and the following empty page is not reported
        // to the tracker.
        assertEquals(listOf(2), pages)

        products(1, 2, 3, 4, 5)
        store.update(arrayOf(Product::class))
        // The list accumulates: the second update fetches only revisions 3 to 5, as pages of 2 and
        // 1.
        assertEquals(listOf(2, 2, 1), pages)
        assertEquals(setOf(1L, 2L, 3L, 4L, 5L), store.storedRevisions())
    }

    @Test
    fun `an active document without id or revision fails its type only`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1, withId = false))
        cloud.write(Price::class, doc(Price::class, 1, revision = null))
        cloud.write(Tag::class, doc(Tag::class, 1))

        val result = cloud.store().updateCatching(arrayOf(Product::class, Price::class, Tag::class))

        // Product lacks an id and Price a revision, so both fail while Tag still syncs; the result
        // maps each success flag to its types.
        assertEquals(mapOf(false to listOf<KClass<*>>(Product::class, Price::class), true to listOf(Tag::class)), result)
    }

    @Test
    fun `a document without active flag counts as deleted`() = runBlocking {
        val store = cloud.store()
        products(1)
        store.update(arrayOf(Product::class))
        // active = null drops the member, and this revision 2 document removes the stored row.
        cloud.write(Product::class, doc(Product::class, 1, revision = 2, active = null))
        store.update(arrayOf(Product::class))
        assertNull(ProductDao.getById(id(Product::class, 1), store.db))
    }

    @Test
    fun `a type whose cloud revision equals the stored one is not fetched`() = runBlocking {
        val store = cloud.store()
        products(1)
        store.update(arrayOf(Product::class))
        // This is the same revision 1 with a new name; the store's revision already matches, so
        // the rename is never fetched.
        cloud.write(Product::class, doc(Product::class, 1, name = "renamed"))
        store.update(arrayOf(Product::class))
        assertEquals(listOf<Product>(), ProductDao.getByName("renamed", db = store.db))
    }

    @Test
    fun `inactive documents of an empty store are fetched with initializeWithDeleted and kept with keepDeleted`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1), doc(Product::class, 2, active = false))
        val plain = cloud.store("plain.db")
        val initialized = cloud.store("initialized.db") { initializeWithDeleted = true }
        val kept = cloud.store("kept.db") { initializeWithDeleted = true; keepDeleted = true }
        listOf(plain, initialized, kept).forEach { it.update(arrayOf(Product::class)) }

        // plain fetches only the active document, so its max revision stays 1.
        assertEquals(setOf(1L), plain.storedRevisions())
        assertEquals(1L, ProductDao.getMaxRevision(plain.db))
        assertEquals(setOf(1L), initialized.storedRevisions())
        // initialized reads the inactive document too, which raises the max revision to 2, but it
        // does not store that document.
        assertEquals(2L, ProductDao.getMaxRevision(initialized.db))
        assertEquals(setOf(1L, 2L), kept.storedRevisions())
        // kept stores the inactive document as a row with active false.
        assertEquals(listOf(false), ProductDao.getByNumber("N-2", includeDeleted = true, db = kept.db).map { it.active })
    }
}
