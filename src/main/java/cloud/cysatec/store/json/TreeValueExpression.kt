package cloud.cysatec.store.json

import org.jetbrains.exposed.sql.ExpressionWithColumnType
import org.jetbrains.exposed.sql.IColumnType
import org.jetbrains.exposed.sql.QueryBuilder

class TreeValueExpression<T>(
    private val fullKey: String,
    override val columnType: IColumnType<T & Any>,
): ExpressionWithColumnType<T>() {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // The caller's comparison attaches to JSON_TREE.value. A % in fullKey (any list element)
        // acts as a LIKE wildcard; an _ is escaped and matches itself.
        append("JSON_TREE.fullKey LIKE '${fullKey.replace("\\", "\\\\").replace("_", "\\_")}' ESCAPE '\\' AND JSON_TREE.value")
    }
}
