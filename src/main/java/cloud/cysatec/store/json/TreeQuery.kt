package cloud.cysatec.store.json

import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.ExpressionAlias
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.Query
import org.jetbrains.exposed.sql.QueryBuilder
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.vendors.currentDialect

/**
 * A SELECT over fieldSet joined with JSON_TREE rows for the document at treeSource, filtered by
 * where.
 */
class TreeQuery<O: DocumentDao<T>, T: WithRevision>(val fieldSet: DocumentDao<T>, where: Op<Boolean>, treeSource: JsonPath<O, *, *>) :
    Query(fieldSet, where) {

    private val source = treeSource.daoOrigin.tableName
    /**
     * The leading "$" makes a root-anchored path, e.g. "$.a.b[0]" for the path ".a.b[0]".
     */
    private val jsonQuery = "$$treeSource"

    override fun prepareSQL(builder: QueryBuilder): String {
        require(set.fields.isNotEmpty()) { "Can't prepare SELECT statement without columns or expressions to retrieve" }

        builder {
            append("SELECT ")
            // A count query selects only COUNT(*) and skips GROUP BY, HAVING, ORDER BY and LIMIT
            // below.
            if (count) {
                append("COUNT(*)")
            } else {
                if (distinct) append("DISTINCT ")
                set.realFields.appendTo { +it }
            }

            // JSON_TREE is added only with a FROM clause, so a selection with no FROM also has no
            // tree rows.
            if (set.source != Table.Dual || currentDialect.supportsDualTableConcept) {
                append(" FROM ")
                set.source.describe(transaction, this)
                // Expand the document at the JSON path into rows
                append(", JSON_TREE(${source}.document, '${jsonQuery}')")
            }

            where?.let {
                append(" WHERE ")
                +it
            }

            if (!count) {
                if (groupedByColumns.isNotEmpty()) {
                    append(" GROUP BY ")
                    groupedByColumns.appendTo { expr ->
                        when {
                            // Aliased expressions are grouped by their alias name, not by the full
                            // expression.
                            expr is ExpressionAlias<*> -> +expr.aliasOnlyExpression()
                            else -> +expr
                        }
                    }
                }

                having?.let { append(" HAVING ").append(it) }

                // Let the dialect render each order by expression
                if (orderByExpressions.isNotEmpty()) {
                    append(" ORDER BY ")
                    orderByExpressions.appendTo { (expression, sortOrder) ->
                        currentDialect.dataTypeProvider.precessOrderByClause(this, expression, sortOrder)
                    }
                }

                // The offset is written only when a limit is set.
                limit?.let {
                    append(" ")
                    append(
                        currentDialect.functionProvider.queryLimitAndOffset(it, offset, orderByExpressions.isNotEmpty())
                    )
                }
            }

        }
        return builder.toString()
    }
}

/**
 * Executes a SQL statement on the JSON_TREE of a table with the given
 * [DocumentDao], selecting the [WithRevision] instances that fulfill the
 * given conditions.
 *
 * @param treeSource The JSON path whose tree is queried.
 * @param db The database instance
 * @param where A generator for the where clause.
 */
fun <O: DocumentDao<T>, T: WithRevision> O.selectFromTree(
    treeSource: JsonPath<O, *, *>,
    db: Database? = null,
    where: SqlExpressionBuilder.()->Op<Boolean>
): List<T> = transaction(db) {
    // The where clause is evaluated once here and passed to TreeQuery together with the tree
    // source.
    TreeQuery(this@selectFromTree,
        SqlExpressionBuilder.where(),
        treeSource
    ).toDistinctResults()
}

/**
 * Keeps the first row per id, then drops rows whose document is null, so fewer results than
 * matching ids can come back.
 */
fun <O: DocumentDao<T>, T: WithRevision> TreeQuery<O, T>.toDistinctResults(): List<T> =
    // Several tree nodes of one document can match, so keep only the first row per document id
    distinctBy {
        it[fieldSet.id]
    }.mapNotNull {
        it[fieldSet.document]
    }
