/*
 * Tests that a store can fill its tables by copying from another store's database instead of from
 * the cloud files, by passing the source's db to update. The first test checks that every type is
 * copied and reported, and that the target's own settings decide which rows stay. The second
 * checks that types absent from the source are skipped and that rows the target already holds are
 * not overwritten.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Product
import cloud.cysatec.model.Tag
import cloud.cysatec.store.CloudFiles.Companion.allTypes
import cloud.cysatec.store.CloudFiles.Companion.assertEachType
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.ProductDao
import cloud.cysatec.store.dao.TagDao
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CopyTest {
    @TempDir
    lateinit var dir: File

    private val cloud by lazy { CloudFiles(dir) }

    @Test
    fun `a store copies every type from another store's database`() = runBlocking {
        allTypes.forEach { cloud.write(it, doc(it, 1), doc(it, 2, active = false), doc(it, 3)) }
        val source = cloud.store("source.db") { initializeWithDeleted = true; keepDeleted = true }
        source.update(allTypes)
        val copied = mutableSetOf<String>()
        val target = cloud.store("target.db") { initializeWithDeleted = true; progressTracker = { type, _, _ -> copied += type.simpleName!! } }

        target.update(allTypes, source.db)

        assertEachType({ 3L }) { it.dao.count(source.db) }
        // The source keeps all three rows per type, but the target, which lacks keepDeleted, drops
        // the inactive document 2 while its max revision still reaches 3.
        assertEachType({ 2L }) { it.dao.count(target.db) }
        assertEachType({ it.dao.getMaxRevision(source.db) }) { it.dao.getMaxRevision(target.db) }
        assertEquals(allTypes.map { it.simpleName!! }.toSet(), copied)
    }

    @Test
    fun `a copy skips types missing in the source and resumes from the target's revision`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1, name = "target's"))
        val target = cloud.store("target.db")
        target.update(arrayOf(Product::class))
        cloud.write(Product::class, doc(Product::class, 1, name = "source's"), doc(Product::class, 2))
        val source = cloud.store("source.db")
        source.update(arrayOf(Product::class))

        // Only Product was synced into the source, so Tag copies as nothing, and Product 1 at
        // revision 1 is not fetched again.
        target.update(arrayOf(Product::class, Tag::class), source.db)

        assertEquals("target's", ProductDao.getById(id(Product::class, 1), target.db)?.name)
        assertEquals(2L, ProductDao.count(target.db))
        assertEquals(0L, TagDao.count(target.db))
    }
}
