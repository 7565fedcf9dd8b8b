/*
 * Stores one revision number per table name in the revisions table. getRevision returns null for
 * an unknown name, and updateRevision inserts or overwrites the stored value.
 */
package cloud.cysatec.store

import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.transactions.transaction

object Revisions: Table("revisions") {
    private val objectName = text("table_name")
    private val revision = long("revision")

    /**
     * Keying on the name makes upsert replace an existing row rather than add a duplicate.
     */
    override val primaryKey = PrimaryKey(objectName)

    fun getRevision(tableName: String, db: Database?) = transaction(db) {
        selectAll().where { objectName eq tableName }.map {
            it[revision]
        }.firstOrNull()
    }

    fun updateRevision(revision: Long, tableName: String, db: Database): Unit = transaction(db) {
        Revisions.upsert {
            it[objectName] = tableName
            it[Revisions.revision] = revision
        }
    }

}
