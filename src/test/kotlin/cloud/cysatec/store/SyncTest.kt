package cloud.cysatec.store

import cloud.cysatec.model.Product
import cloud.cysatec.store.CloudFiles.Companion.allTypes
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.DAO
import java.io.File
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SyncTest {
    @TempDir
    lateinit var dir: File

    private val cloud by lazy { CloudFiles(dir) }

    /**
     * Checks a value of every type at once, so that one failure names every type that differs.
     */
    private fun <V> assertEachType(expected: V, actual: (DAO) -> V) =
        assertEquals(DAO.entries.associate { it.name to expected }, DAO.entries.associate { it.name to actual(it) })

    private fun CloudApiStore.revisions(entry: DAO) = entry.dao.getAll(includeDeleted = true, db = db).map { it.revision }.toSet()

    @Test
    fun `a full sync stores the active documents of every type`() = runBlocking {
        allTypes.forEach { cloud.write(it, doc(it, 1), doc(it, 2, active = false), doc(it, 3)) }
        val pages = mutableListOf<Pair<KClass<*>, Int>>()
        val store = cloud.store { progressTracker = { type, _, docs -> synchronized(pages) { pages += type to docs.size } } }

        store.update(allTypes)

        assertEachType(setOf(1L, 3L)) { store.revisions(it) }
        assertEachType(3L) { Revisions.getRevision(it.dao.tableName, store.db) }
        assertEachType(3L) { it.dao.getById(id(it.clazz, 3), store.db)?.revision }
        assertEquals(allTypes.map { it to 2 }.toSet(), pages.toSet())
    }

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
        assertEachType(setOf(4L, 5L)) { store.revisions(it) }
        assertEachType(6L) { it.dao.getMaxRevision(store.db) }
        assertEachType(4L) { it.dao.getById(id(it.clazz, 1), store.db)?.revision }
    }

    @Test
    fun `with keepDeleted a deactivated document stays inactive`() = runBlocking {
        val store = deltaOfEveryType(keepDeleted = true)
        assertEachType(setOf(4L, 5L, 6L)) { store.revisions(it) }
        assertEachType(setOf(4L, 5L)) { it.dao.getAll(db = store.db).map { doc -> doc.revision }.toSet() }
    }
}
