/*
 * Implements KProperty1 for one entry of a nullable String-keyed Map. Only two members answer:
 * name returns the key, and returnType is built from the given class. Every other member throws
 * NotImplementedError.
 */
package cloud.cysatec.store.json

import kotlin.NotImplementedError
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVisibility

/**
 * key names the map entry, and klass is the type of its value.
 */
class MapProperty<T : Any>(private val klass: KClass<T>, private val key: String): KProperty1<Map<String, T>?, T> {
    override val annotations: List<Annotation>
        get() = throw NotImplementedError()
    override val getter: KProperty1.Getter<Map<String, T>?, T>
        get() = throw NotImplementedError()
    override val isAbstract: Boolean
        get() = throw NotImplementedError()
    override val isConst: Boolean
        get() = throw NotImplementedError()
    override val isFinal: Boolean
        get() = throw NotImplementedError()
    override val isLateinit: Boolean
        get() = throw NotImplementedError()
    override val isOpen: Boolean
        get() = throw NotImplementedError()
    override val isSuspend: Boolean
        get() = throw NotImplementedError()
    /**
     * Returning the key lets JsonPath.toString render this step as ".key", so key "color" after
     * ".attrs" gives ".attrs.color".
     */
    override val name: String
        get() = key
    override val parameters: List<KParameter>
        get() = throw NotImplementedError()
    /**
     * The classifier is klass, the value type of the entry.
     */
    override val returnType: KType
        get() = ReturnType(klass)
    override val typeParameters: List<KTypeParameter>
        get() = throw NotImplementedError()
    override val visibility: KVisibility
        get() = throw NotImplementedError()

    override fun call(vararg args: Any?): T {
        throw NotImplementedError()
    }

    override fun callBy(args: Map<KParameter, Any?>): T {
        throw NotImplementedError()
    }

    override fun invoke(p1: Map<String, T>?): T {
        throw NotImplementedError()
    }

    override fun getDelegate(receiver: Map<String, T>?): Any {
        throw NotImplementedError()
    }

    /**
     * The entry's value is never read here; get throws even when the key is present.
     */
    override fun get(receiver: Map<String, T>?): T {
        throw NotImplementedError()
    }
}
