/*
 * Supplies a where-clause builder that ignores its argument and always returns Op.TRUE, so every
 * row matches.
 */
package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

object JsonQueryAllTrue : (SqlExpressionBuilder) -> Op.TRUE {
  override fun invoke(builder: SqlExpressionBuilder) = Op.TRUE
}
