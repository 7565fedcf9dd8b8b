/*
 * Pairs a query result with its document's id, number, active flag and revision.
 */
package cloud.cysatec.store.json

import java.util.UUID

data class JsonQueryResult<T>(
    val id: UUID,
    val number: String,
    val active: Boolean,
    val revision: Long,
    val queryResult: T
)
