/*
 * Stores a single UUID in the cloudaccount table. getId reads the first row, or null when the
 * table is empty. setId replaces whatever is stored, so repeated calls leave exactly one row.
 */
package cloud.cysatec.store

import java.util.UUID
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.statements.InsertStatement
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction

object CloudAccount : Table("cloudaccount") {
    private val id = uuid("id")

    fun getId(db: Database) = transaction(db) {
        selectAll().map {
            it[CloudAccount.id]
        }.firstOrNull()
    }

    fun setId(id: UUID, db: Database) =
        transaction(db) {
            // Clearing the table in the same transaction as the insert keeps at most one row for
            // getId to read.
            deleteAll()
            InsertStatement<Number>(CloudAccount, false).apply {
                set(CloudAccount.id, id)
                execute(TransactionManager.current())
            }
        }
}
