/*
 * Models a JSON path as a chain of property or index steps, rendered to text by toString.
 */
package cloud.cysatec.store.json

import cloud.cysatec.store.dao.DocumentDao
import kotlin.reflect.KProperty1

data class JsonPath<O, R, T>(
    val previous: JsonPath<O, *, *>? = null,
    val index: String? = null,
    val property: KProperty1<R, T>,
    val daoOrigin: DocumentDao<*>
) {
    override fun toString(): String {
        with(previous?.toString() ?: "") {

            // An index step ignores the property name: after ".items", index 0 gives ".items[0]".
            return if (index == null)
                "$this.${property.name}"
                    .trimEnd('.')
            else
                "$this[$index]"
        }
    }
}
