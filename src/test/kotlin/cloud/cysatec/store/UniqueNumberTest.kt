/*
 * Checks that, with a unique index on the number column switched on, a document that takes over
 * another's number replaces the old row instead of failing. This is tested both in a sync and in
 * updateById. numberTakenOver prepares the clash, and assertNumberHeldByTheSecond checks that each
 * number then finds only revision 3.
 */
package cloud.cysatec.store

import cloud.cysatec.store.CloudFiles.Companion.allTypes
import cloud.cysatec.store.CloudFiles.Companion.assertEachType
import cloud.cysatec.store.CloudFiles.Companion.doc
import cloud.cysatec.store.CloudFiles.Companion.id
import cloud.cysatec.store.dao.DAO
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.vendors.currentDialect
import org.junit.jupiter.api.io.TempDir

/**
 * Runs in a JVM of its own (Surefire does not reuse forks): the flag is read when a DAO is first used.
 */
class UniqueNumberTest {
    @TempDir
    lateinit var dir: File

    companion object {
        init {
            // Set in the companion's initializer so the flag is in place before any test of this
            // class touches a DAO.
            CloudApiStore.uniqueIndexOnNumber = true
        }
    }

    /**
     * The DAOs that store a document's id as its number.
     */
    private val numberedById = setOf(DAO.DATA_EXCHANGE_CONFIGURATION, DAO.TIME_TRACKING_ENTRY, DAO.VOUCHER_TRANSACTION)

    /**
     * Syncs documents 1 and 2 of every type, then gives document 2 the number of document 1 in the cloud.
     */
    private suspend fun numberTakenOver(): CloudApiStore {
        val cloud = CloudFiles(dir)
        allTypes.forEach { cloud.write(it, doc(it, 1, number = "N-1"), doc(it, 2, number = "N-2")) }
        val store = cloud.store()
        store.update(allTypes)
        // Document 1 stays as synced, while document 2 moves to revision 3 with number N-1.
        allTypes.forEach { cloud.write(it, doc(it, 1, number = "N-1"), doc(it, 2, revision = 3, number = "N-1")) }
        return store
    }

    private fun assertNumberHeldByTheSecond(store: CloudApiStore) {
        // Keyed by entry name so that a failure shows which type kept the wrong rows.
        val expected = DAO.entries.associate { it.name to listOf(3L) }
        assertEquals(expected, DAO.entries.associate { entry ->
            val number = if (entry in numberedById) id(entry.clazz, 2).toString() else "N-1"
            entry.name to entry.dao.getByNumber(number, db = store.db).map { doc -> doc.revision }
        })
    }

    @Test
    fun `a document that takes over another's number replaces it`() = runBlocking {
        val store = numberTakenOver()

        // No type may land in the failure list.
        assertEquals(null, store.updateCatching(allTypes)[false])

        val indices = transaction(store.db) { currentDialect.existingIndices(*DAO.entries.map { it.dao }.toTypedArray()) }
        // Every DAO table must have a unique index on the number column alone.
        assertEachType({ true }) { entry -> indices[entry.dao].orEmpty().any { it.unique && it.columns == listOf(entry.dao.number) } }
        assertNumberHeldByTheSecond(store)
    }

    @Test
    fun `updateById of a document that takes over another's number replaces it`() = runBlocking {
        val store = numberTakenOver()

        // Gives the exception class for a failing type, and null where updateById succeeds.
        assertEachType({ null }) { runCatching { store.updateById(id(it.clazz, 2), it.dao) }.exceptionOrNull()?.javaClass }

        assertNumberHeldByTheSecond(store)
    }
}
