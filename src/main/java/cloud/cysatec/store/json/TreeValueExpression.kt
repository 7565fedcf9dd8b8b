package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.ExpressionWithColumnType
import org.jetbrains.exposed.sql.IColumnType
import org.jetbrains.exposed.sql.QueryBuilder

class TreeValueExpression<T>(
    private val fullKey: String,
    override val columnType: IColumnType<T & Any>,
): ExpressionWithColumnType<T>() {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // The caller's comparison attaches to JSON_TREE.value, and % or _ in fullKey act as LIKE
        // wildcards.
        append("JSON_TREE.fullKey LIKE '$fullKey' AND JSON_TREE.value")
    }
}
