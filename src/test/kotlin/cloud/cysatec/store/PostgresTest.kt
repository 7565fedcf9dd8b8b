/*
 * Runs the sync, read and copy scenarios against the PostgreSQL test server, which is wiped before
 * each test and again before each pass over both drivers. Stores are opened through Postgres.store
 * with the cloud files of a temporary directory.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Product
import cloud.cysatec.store.CloudFiles.Companion.allTypes
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.ProductDao
import cloud.cysatec.store.dao.TagDao
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class PostgresTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy, because the TempDir field is set only after the instance is built.
     */
    private val cloud by lazy { CloudFiles(dir) }

    private val types = allTypes

    @BeforeTest
    fun reset() {
        Postgres.reset()
    }

    private fun CloudApiStore.numbers() = ProductDao.getAll(db = db).map { it.number }.toSet()

    @Test
    fun `a store syncs and reads on PostgreSQL through both drivers`() = runBlocking {
        listOf(Postgres.url, Postgres.pgsqlUrl).forEach { url ->
            Postgres.reset()
            types.forEach { cloud.write(it, doc(it, 1), doc(it, 2, active = false), doc(it, 3)) }
            val store = Postgres.store(cloud.client, url)
            store.update(types)
            // On the second sync, 1 is unchanged, 3 turns inactive at revision 4 and 5 is new, so
            // only N-1 and N-5 stay active and N-3 is removed.
            types.forEach { cloud.write(it, doc(it, 1), doc(it, 3, revision = 4, active = false), doc(it, 5)) }
            store.update(types)

            assertEquals(setOf("N-1", "N-5"), store.numbers(), url)
            assertEquals(5L, ProductDao.getById(id(Product::class, 5), store.db)?.revision, url)
            assertNull(ProductDao.getById(id(Product::class, 3), store.db), url)
            assertEquals(listOf(1L), ProductDao.getByNumber("N-1", db = store.db).map { it.revision }, url)
            // Tag follows the same path, so Tags 1 and 5 remain.
            assertEquals(2L, TagDao.count(store.db), url)

            store.clearStore()
            assertEquals(listOf(0L, 0L), listOf(ProductDao.count(store.db), TagDao.count(store.db)), url)
        }
    }

    @Test
    fun `copies run from PostgreSQL into SQLite and back`() = runBlocking {
        cloud.write(Product::class, doc(Product::class, 1), doc(Product::class, 2))
        val postgres = Postgres.store(cloud.client)
        postgres.update(types)
        val sqlite = cloud.store()
        sqlite.update(types, postgres.db)
        assertEquals(setOf("N-1", "N-2"), sqlite.numbers())

        cloud.write(Product::class, doc(Product::class, 1), doc(Product::class, 2), doc(Product::class, 3))
        sqlite.update(types)
        // The copy from SQLite brings revision 3 into PostgreSQL.
        postgres.update(types, sqlite.db)
        assertEquals(setOf("N-1", "N-2", "N-3"), postgres.numbers())
        assertEquals(3L, ProductDao.getMaxRevision(postgres.db))
    }

    @Test
    fun `the pool is held to one connection on SQLite only`() {
        val sizes = mutableListOf<Int>()
        // adjustHikari sees the pool size that the store chose before any adjustment: 10 for
        // PostgreSQL and 1 for a SQLite file.
        Postgres.store(cloud.client, adjustHikari = { sizes += maximumPoolSize })
        CloudApiStore(cloud.client, dbFile = File(dir, "store.db"), adjustHikari = { sizes += maximumPoolSize })
        assertEquals(listOf(10, 1), sizes)
    }
}
