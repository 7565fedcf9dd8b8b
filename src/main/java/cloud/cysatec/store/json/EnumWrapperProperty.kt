/*
 * Acts as a Kotlin reflection KProperty1 from an EnumWrapper<T> receiver to its enum value T, so
 * it can be used where a property reference is expected without a declared property. Each instance
 * serves one enum type, because returnType reports the class passed at construction.
 */
package cloud.cysatec.store.json

import net.combase.korona.pos.next.EnumWrapper
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVisibility

/**
 * klass is kept because T is erased at runtime, which leaves this KClass as the only way
 * returnType can name the enum type.
 */
class EnumWrapperProperty<T : Enum<T>>(private val klass: KClass<T>) :
    KProperty1<EnumWrapper<T>, T> {
    override val getter: KProperty1.Getter<EnumWrapper<T>, T>
        get() = TODO()
    override val name: String
        get() = ""
    override val returnType: KType
        get() = ReturnType(klass)
    override val typeParameters: List<KTypeParameter>
        get() = TODO()
    override val visibility: KVisibility
        get() = TODO()
    override val isFinal: Boolean
        get() = TODO()
    override val isOpen: Boolean
        get() = TODO()
    override val isAbstract: Boolean
        get() = TODO()
    override val isSuspend: Boolean
        get() = TODO()
    override val annotations: List<Annotation>
        get() = TODO()
    override val isLateinit: Boolean
        get() = TODO()
    override val isConst: Boolean
        get() = TODO()
    override val parameters: List<KParameter>
        get() = TODO()

    override fun call(vararg args: Any?): T {
        TODO()
    }

    override fun callBy(args: Map<KParameter, Any?>): T {
        TODO()
    }

    override fun invoke(p1: EnumWrapper<T>): T {
        TODO()
    }

    override fun getDelegate(receiver: EnumWrapper<T>): Any {
        TODO()
    }

    override fun get(receiver: EnumWrapper<T>): T {
        TODO()
    }
}
