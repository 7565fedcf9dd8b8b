package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.ComplexExpression
import org.jetbrains.exposed.sql.Expression
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.QueryBuilder
import org.jetbrains.exposed.sql.append

/**
 * Holds when JSON_TYPE yields SQL NULL for the path. ComplexExpression makes Exposed put it in
 * parentheses when combined with AND or OR.
 */
class ExistsNot(
    private val expression: Expression<*>,
    private val path: String
) : Op<Boolean>(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            append("JSON_TYPE(", expression, ", ")
            // the path is written into a quoted SQL literal, so quotes are doubled
            append("'$", path.replace("'", "''"), "'")
            append(") IS NULL")
        }
    }
}
