// Stand-in for the cloud client library's ResultList and WithRevision, which can't be had.
package cloud.cysatec.model

/**
 * One page of a list call: [data] holds its documents, [count] their number, [total] all that
 * match the query (-1 when page counts are omitted).
 */
data class ResultList<T>(
    val page: Int,
    val filter: Map<String, String>,
    val sort: String? = null,
    val size: Int,
    val data: List<T>,
    val count: Int,
    val total: Int,
)

interface WithRevision {
    val revision: Long?
}
