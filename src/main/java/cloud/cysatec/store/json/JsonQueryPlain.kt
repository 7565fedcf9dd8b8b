/*
 * Runs one JSON extract query over a document table and returns, for each matching row, its id,
 * number, active flag and revision along with the extracted value.
 */
package cloud.cysatec.store.json

import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.json.Extract

class JsonQueryPlain(
  private val dao: DocumentDao<*>,
  private val query: Extract<*>,
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
): (Transaction) -> List<JsonQueryResult<*>> {
  /**
   * The transaction argument is not read here. Before use, revision is widened to Long and the
   * extracted value is passed through unconverted.
   */
  override fun invoke(transaction: Transaction): List<JsonQueryResult<*>> =
    (dao.select(
      dao.id, dao.number, dao.active, dao.revision, query,
    ).where(JsonQueryPlainWhereFilter(where)).map { JsonQueryResult(
      id = it[dao.id],
      number = it[dao.number],
      active = it[dao.active],
      revision = it[dao.revision].toLong(),
      queryResult = it[query],
    )})
}
