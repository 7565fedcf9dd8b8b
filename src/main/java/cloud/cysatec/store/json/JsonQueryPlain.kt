package cloud.cysatec.store.json

import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.json.Extract

/**
 * Like JsonQueryWithSerializer, but keeps the extracted value exactly as Exposed read it.
 */
class JsonQueryPlain(
  private val thisJsonQuery: DocumentDao<*>,
  private val query: Extract<*>,
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
): (Transaction) -> List<JsonQueryResult<*>> {
  /**
   * map reads every row into a list now. Revision widens to Long, and a null extract stays null.
   */
  override fun invoke(transaction: Transaction): List<JsonQueryResult<*>> =
    (thisJsonQuery.select(
      thisJsonQuery.id, thisJsonQuery.number, thisJsonQuery.active, thisJsonQuery.revision, query,
    ).where(JsonQueryWhereFilter3(where)).map { JsonQueryResult(
      id = it[thisJsonQuery.id],
      number = it[thisJsonQuery.number],
      active = it[thisJsonQuery.active],
      revision = it[thisJsonQuery.revision].toLong(),
      queryResult = it[query],
    )})
}
