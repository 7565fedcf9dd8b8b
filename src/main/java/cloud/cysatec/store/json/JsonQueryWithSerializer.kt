/*
 * Runs the same row selection as the plain JSON query, but passes each non-null extracted value
 * through an ExtendedSerializer before returning it.
 */
package cloud.cysatec.store.json

import cloud.cysatec.model.serializer.ExtendedSerializer
import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.json.Extract

class JsonQueryWithSerializer(
  private val dao: DocumentDao<*>,
  private val query: Extract<*>,
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
  private val serializer: ExtendedSerializer<*>,
): (Transaction) -> List<JsonQueryResult<*>> {
  /**
   * Each extracted value is cast to a nullable Comparable. A null skips deserialize and stays
   * null. A non-null value becomes the queryResult via serializer.deserialize. A value that is not
   * Comparable makes the cast throw ClassCastException.
   */
  override fun invoke(transaction: Transaction): List<JsonQueryResult<*>> =
    (dao.select(
      dao.id, dao.number, dao.active, dao.revision, query,
    ).where(JsonQueryWithSerializerWhereFilter(where)).map { JsonQueryResult(
      id = it[dao.id],
      number = it[dao.number],
      active = it[dao.active],
      revision = it[dao.revision].toLong(),
      queryResult = (it[query] as Comparable<*>?)?.let(serializer::deserialize),
    )})
}
