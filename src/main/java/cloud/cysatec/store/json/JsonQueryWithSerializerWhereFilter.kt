/*
 * Holds the caller's where lambda and, on each invoke, runs it against the given builder to
 * produce the Exposed boolean condition.
 */
package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder

/**
 * Adapts a receiver lambda to a plain function, so the builder becomes its receiver.
 */
class JsonQueryWithSerializerWhereFilter(
  private val where: SqlExpressionBuilder.() -> Op<Boolean>,
): (SqlExpressionBuilder) -> Op<Boolean> {
  override fun invoke(builder: SqlExpressionBuilder) = where(builder)
}
