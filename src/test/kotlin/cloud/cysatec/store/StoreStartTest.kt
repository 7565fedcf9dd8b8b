/*
 * Checks the ways a store can be opened on SQLite (by file, in memory or by JDBC URL) and that an
 * unrecognised URL fails at construction.
 */
package cloud.cysatec.store

import cloud.cysatec.client.CloudApiClient
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class StoreStartTest {
    @TempDir
    lateinit var dir: File

    private val client get() = CloudApiClient(UUID.randomUUID(), dir)

    @Test
    fun `a store opens on SQLite by file, in memory and by URL`() {
        val dbFile = File(dir, "a/b/store.db")
        val byFile = CloudApiStore(client, dbFile = dbFile)
        // The missing parent directories a/b are created, and the file exists as soon as the store
        // is built, before any table.
        assertTrue(dbFile.isFile)
        byFile.createTables()
        assertTrue("product" in byFile.tables())

        val inMemory = CloudApiStore(client, inMemory = true)
        inMemory.createTables()
        assertTrue("revisions" in inMemory.tables())

        val byUrl = CloudApiStore(client, "jdbc:sqlite:" + File(dir, "url.db").absolutePath)
        byUrl.createTables()
        assertTrue("cloudaccount" in byUrl.tables())
    }

    @Test
    fun `a URL of no known kind fails`() {
        // The error comes from the constructor itself, so no store object is ever returned.
        val error = assertFailsWith<IllegalStateException> { CloudApiStore(client, "jdbc:unknown:store") }
        assertEquals("No db driver was specified and the url does not contain a known db type", error.message)
    }
}
