/*
 * Wraps a where-condition lambda that takes SqlExpressionBuilder as receiver in a plain function;
 * invoke passes the given builder back as that receiver.
 */
package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

/**
 * Same adapter as JsonQueryWithSerializerWhereFilter; JsonQueryPlain uses this one.
 */
class JsonQueryPlainWhereFilter(
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
): (SqlExpressionBuilder) -> Op<Boolean> {
  override fun invoke(builder: SqlExpressionBuilder) = where(builder)
}
