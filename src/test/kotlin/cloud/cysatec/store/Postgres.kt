/*
 * Connection settings for a PostgreSQL test database, read from environment variables with local
 * defaults, plus helpers that wipe that database and open a CloudApiStore on it.
 */
package cloud.cysatec.store

import cloud.cysatec.client.CloudApiClient
import com.zaxxer.hikari.HikariConfig
import java.sql.DriverManager

/**
 * The PostgreSQL server that .ci/run starts, as the environment names it.
 */
object Postgres {
    val url: String = System.getenv("STORE_PG_URL") ?: "jdbc:postgresql://localhost:5432/store_test"
    private val user = System.getenv("STORE_PG_USER") ?: "store"
    private val password = System.getenv("STORE_PG_PASSWORD") ?: "store"

    /**
     * The same database in the URL form of the pgjdbc-ng driver.
     */
    val pgsqlUrl = url.replaceFirst("jdbc:postgresql:", "jdbc:pgsql:")

    /**
     * Drops every table of the test database.
     */
    fun reset() = DriverManager.getConnection(url, user, password).use {
        // Dropping the public schema with CASCADE removes every object in it, and recreating it
        // leaves an empty schema for the next store.
        it.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
    }

    fun store(client: CloudApiClient, url: String = this.url, adjustHikari: HikariConfig.() -> Unit = {}, config: CloudApiStore.StoreConfig.() -> Unit = {}) =
        CloudApiStore(client, url, user, password, storeConfig = config, adjustHikari = adjustHikari)
}
