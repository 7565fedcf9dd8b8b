/*
 * Runs one sync from the command line: a CloudApiClient is built from the account id and folder, a
 * CloudApiStore is opened on it, every DAO entry class is updated in one call, and each entry's
 * DAO then counts the rows in store.db.
 */
package cloud.cysatec.store.example

import cloud.cysatec.client.CloudApiClient
import cloud.cysatec.store.CloudApiStore
import cloud.cysatec.store.dao.DAO
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Syncs every type from the JSON files of a folder into a store and prints, per type that has
 * documents, how many rows its table holds.
 *
 * Arguments: account id, folder of JSON files, and optionally a database file or JDBC URL
 * (an in-memory SQLite database when none is given).
 */
fun main(args: Array<String>) {
    // One argument or four throws IllegalArgumentException with the usage text.
    require(args.size in 2..3) { "usage: <account id> <folder of JSON files> [database file or JDBC URL]" }
    val client = CloudApiClient(UUID.fromString(args[0]), File(args[1]))
    val target = args.getOrNull(2)
    val store = when {
        target == null -> CloudApiStore(client, inMemory = true)
        // Only a jdbc: prefix selects a URL; any other third argument, e.g. store.db, is taken as
        // a file path.
        target.startsWith("jdbc:") -> CloudApiStore(client, target)
        else -> CloudApiStore(client, dbFile = File(target))
    }
    // runBlocking waits for the suspending update, so rows are counted only after the sync ends.
    runBlocking { store.update(DAO.entries.map { it.clazz }.toTypedArray()) }
    DAO.entries.forEach { entry ->
        val rows = entry.dao.count(store.db)
        if (rows > 0) println("${entry.clazz.simpleName}: $rows")
    }
}
