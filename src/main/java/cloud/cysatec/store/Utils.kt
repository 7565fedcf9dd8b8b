/*
 * Helpers that look up a DAO by model class through the DAO entries and turn a parameter map into
 * a query string.
 */
package cloud.cysatec.store

import cloud.cysatec.model.WithRevision
import cloud.cysatec.store.dao.DAO
import cloud.cysatec.store.dao.DocumentDao
import kotlin.reflect.KClass

/**
 * No matching entry makes the cast throw.
 */
fun <T : WithRevision> daoByClazz(clazz: KClass<T>) = DAO.entries.find {
    it.clazz == clazz
}?.dao as DocumentDao<T>

/**
 * {a=1, b=2} gives ?a=1&b=2.
 */
fun Map<String, String>.toParameterString() = toList().joinToString("&", prefix = "?") {
    // An empty map still yields the lone prefix ?.
    it.first + "=" + it.second
}
