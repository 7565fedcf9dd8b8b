/*
 * Acts as a Kotlin reflection KProperty1 that maps a ByteArrayWrapper receiver to a ByteArray, so
 * it can be passed where a property reference is expected even though no declared property exists.
 * Its returnType is what tells such callers that the value is a ByteArray.
 */
package cloud.cysatec.store.json

import cloud.cysatec.model.wrapper.ByteArrayWrapper
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVisibility

class ByteArrayWrapperProperty : KProperty1<ByteArrayWrapper, ByteArray> {
    override val getter: KProperty1.Getter<ByteArrayWrapper, ByteArray>
        get() = TODO()
    override val name: String
        get() = ""
    /**
     * A new ReturnType is made on every read from the fixed ByteArray::class, without consulting
     * any receiver, because every ByteArrayWrapper yields the same value type.
     */
    override val returnType: KType
        get() = ReturnType(ByteArray::class)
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

    override fun callBy(args: Map<KParameter, Any?>): ByteArray {
        TODO()
    }

    override fun getDelegate(receiver: ByteArrayWrapper): Any {
        TODO()
    }

    override fun get(receiver: ByteArrayWrapper): ByteArray {
        TODO()
    }

    override val annotations: List<Annotation>
        get() = TODO()
    override val isLateinit: Boolean
        get() = TODO()
    override val isConst: Boolean
        get() = TODO()
    override val parameters: List<KParameter>
        get() = TODO()

    override fun call(vararg args: Any?): ByteArray {
        TODO()
    }

    override fun invoke(p1: ByteArrayWrapper): ByteArray {
        TODO()
    }
}
