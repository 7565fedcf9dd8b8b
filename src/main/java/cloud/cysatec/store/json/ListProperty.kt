/*
 * Implements KProperty1 for the elements of a nullable Iterable. Only returnType answers, with a
 * type built from the given class. Every other member throws NotImplementedError, so no name,
 * getter or value can be read through it.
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
 * klass is the element type, and returnType reports it.
 */
class ListProperty<T : Any>(private val klass: KClass<T>): KProperty1<Iterable<T>?, T> {
    override val annotations: List<Annotation>
        get() = throw NotImplementedError()
    override val getter: KProperty1.Getter<Iterable<T>?, T>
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
     * Throws, so a JsonPath step holding a ListProperty must carry an index. JsonPath.toString
     * reads the name only when the index is null.
     */
    override val name: String
        get() = throw NotImplementedError()
    override val parameters: List<KParameter>
        get() = throw NotImplementedError()
    /**
     * The only member that answers: its classifier is klass, so callers can learn the element type
     * from it.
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

    override fun invoke(p1: Iterable<T>?): T {
        throw NotImplementedError()
    }

    override fun getDelegate(receiver: Iterable<T>?): Any {
        throw NotImplementedError()
    }

    /**
     * No element can be fetched through this property; reading throws whatever the receiver holds,
     * null included.
     */
    override fun get(receiver: Iterable<T>?): T {
        throw NotImplementedError()
    }
}
