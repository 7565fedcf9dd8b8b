package cloud.cysatec.store.json

import cloud.cysatec.model.serializer.ExtendedSerializer
import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.json.Extract

/**
 * Each row yields id, number, active, revision and the extracted value, which ExtendedSerializer
 * converts.
 */
class JsonQueryWithSerializer(
  private val thisJsonQuery: DocumentDao<*>,
  private val query: Extract<*>,
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
  private val serializer: ExtendedSerializer<*>,
): (Transaction) -> List<JsonQueryResult<*>> {
  /**
   * map reads every row into a list now. A null extract skips the serializer, and a non-null one
   * must be Comparable.
   */
  override fun invoke(transaction: Transaction): List<JsonQueryResult<*>> =
    (thisJsonQuery.select(
      thisJsonQuery.id, thisJsonQuery.number, thisJsonQuery.active, thisJsonQuery.revision, query,
    ).where(JsonQueryWhereFilter2(where)).map { JsonQueryResult(
      id = it[thisJsonQuery.id],
      number = it[thisJsonQuery.number],
      active = it[thisJsonQuery.active],
      revision = it[thisJsonQuery.revision].toLong(),
      queryResult = (it[query] as Comparable<*>?)?.let(serializer::deserialize),
    )})
}
