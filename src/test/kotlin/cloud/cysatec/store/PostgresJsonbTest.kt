/*
 * Checks that with CloudApiStore.useJsonB set, a PostgreSQL store creates its document column as
 * jsonb and still reads documents back as equal model objects.
 */
package cloud.cysatec.store

import cloud.cysatec.model.Product
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.ProductDao
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.io.TempDir

/**
 * Runs in a JVM of its own (Surefire does not reuse forks): the flag is read when a DAO is first used.
 */
class PostgresJsonbTest {
    @TempDir
    lateinit var dir: File

    companion object {
        /**
         * Runs when the test class is initialized, before any test method, so the flag is set
         * before the store creates its tables.
         */
        init {
            CloudApiStore.useJsonB = true
        }
    }

    @Test
    fun `with useJsonB documents are stored as jsonb and read back equal`() = runBlocking {
        Postgres.reset()
        val cloud = CloudFiles(dir)
        cloud.write(Product::class, doc(Product::class, 1), doc(Product::class, 2))
        val store = Postgres.store(cloud.client)
        store.update(arrayOf(Product::class))

        val type = transaction(store.db) {
            // Reads the column type from the database catalog; next moves to the single result row
            // before that row is read.
            exec("SELECT data_type FROM information_schema.columns WHERE table_name = 'product' AND column_name = 'document'") {
                it.next(); it.getString(1)
            }
        }
        assertEquals("jsonb", type)
        val stored = ProductDao.getById(id(Product::class, 2), store.db)!!
        assertEquals(Product(id(Product::class, 2), "N-2", "name 2", true, 2), stored)
    }
}
