package cloud.cysatec.store.json

import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.dao.DocumentDao
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.transactions.transaction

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
