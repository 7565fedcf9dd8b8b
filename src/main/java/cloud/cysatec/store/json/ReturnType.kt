/*
 * Implements KType only far enough to report a classifier. Annotations, arguments and nullability
 * throw NotImplementedError.
 */
package cloud.cysatec.store.json

import kotlin.NotImplementedError
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

internal class ReturnType<T : Any>(val klass: KClass<T>): KType {
    override val annotations: List<Annotation>
        get() = throw NotImplementedError()
    override val arguments: List<KTypeProjection>
        get() = throw NotImplementedError()
    /**
     * Returns klass itself, the class passed in by ListProperty or MapProperty.
     */
    override val classifier: KClassifier
        get() = klass
    override val isMarkedNullable: Boolean
        get() = throw NotImplementedError()
}
