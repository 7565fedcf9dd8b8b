/*
 * Pairs each chunk with a ResultList whose data is the chunk and whose count is its size. Example:
 * 3 promotions give count 3, and page, size and total are all -1.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.model.Promotion
import cloud.cysatec.model.ResultList
import kotlinx.coroutines.flow.FlowCollector

internal class PromotionUpdateMapCollector(val downstream: FlowCollector<Pair<List<Promotion>, ResultList<Promotion>>>) :
    FlowCollector<List<Promotion>> {
    override suspend fun emit(value: List<Promotion>) {
        // Locally read chunks have no paging metadata, so placeholders are used.
        downstream.emit(
            value to ResultList(
                page = -1,
                filter = emptyMap(),
                size = -1,
                data = value,
                count = value.size,
                total = -1,
            )
        )
    }
}
