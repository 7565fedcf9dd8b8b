/*
 * Adapts a flow of promotion chunks into the page-shaped flow that PromotionUpdateCollector
 * expects, by wrapping each downstream collector.
 */
package cloud.cysatec.store.dao

import cloud.cysatec.model.Promotion
import cloud.cysatec.model.ResultList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PromotionUpdateFlow(val source: Flow<List<Promotion>>) :
    Flow<Pair<List<Promotion>, ResultList<Promotion>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<Promotion>, ResultList<Promotion>>>) =
        source.collect(PromotionUpdateMapCollector(collector))
}
