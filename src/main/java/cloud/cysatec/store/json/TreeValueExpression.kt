package cloud.cysatec.store.json

import cloud.cysatec.model.serializer.getSerializer
import kotlin.reflect.KClass
import kotlinx.serialization.descriptors.PrimitiveKind
import org.jetbrains.exposed.sql.BooleanColumnType
import org.jetbrains.exposed.sql.ByteColumnType
import org.jetbrains.exposed.sql.CharColumnType
import org.jetbrains.exposed.sql.DecimalColumnType
import org.jetbrains.exposed.sql.ExpressionWithColumnType
import org.jetbrains.exposed.sql.IColumnType
import org.jetbrains.exposed.sql.IntegerColumnType
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.QueryBuilder
import org.jetbrains.exposed.sql.ShortColumnType
import org.jetbrains.exposed.sql.TextColumnType

class TreeValueExpression<T>(
    private val fullKey: String,
    override val columnType: IColumnType<T & Any>,
): ExpressionWithColumnType<T>() {

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        // The caller's comparison attaches to JSON_TREE.value. A % in fullKey (any list element)
        // acts as a LIKE wildcard; an _ is escaped and matches itself.
        append("JSON_TREE.fullKey LIKE '${fullKey.replace("\\", "\\\\").replace("_", "\\_")}' ESCAPE '\\' AND JSON_TREE.value")
    }
}

/**
 * Creates a database expression for an object's property.
 *
 * @param PR The receiver type of the property.
 * @param PT The type of the property.
 * @param O The table type containing the property.
 */
@Suppress("UNCHECKED_CAST")
fun <PR, PT, O> JsonPath<O, PR, PT>.asExpression() =
    TreeValueExpression(
        fullKey = "$$this",
        columnType = (property.returnType.classifier as KClass<*>).getSerializer().let { serializer ->
            when {
                // A serializer's primitive kind takes precedence over the property's declared
                // Kotlin class.
                serializer != null -> when(
                    /*
                     * If we have a serializer for this element on the KClass, return the
                     *  value for a serialized column type.
                     */
                    serializer.primitiveKind
                ){
                    PrimitiveKind.BOOLEAN -> BooleanColumnType()
                    PrimitiveKind.BYTE -> ByteColumnType()
                    PrimitiveKind.CHAR -> CharColumnType()
                    // Float and Double share precision 15, scale 5: ten digits before the point,
                    // so 1234.5 reads as 1234.50000.
                    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE-> DecimalColumnType(15,5)
                    PrimitiveKind.INT -> IntegerColumnType()
                    PrimitiveKind.LONG -> LongColumnType()
                    PrimitiveKind.SHORT -> ShortColumnType()
                    PrimitiveKind.STRING -> TextColumnType()
                }
                else -> when(
                    /*
                     * Otherwise, interpret the property by its declared Kotlin type
                     */
                    (property.returnType.classifier as KClass<*>).qualifiedName
                ) {
                    /*
                     * As a fallback, see if we have the exact class.
                     */

                    Boolean::class.qualifiedName -> BooleanColumnType()

                    // Only Boolean, Int and Long are matched by class name; every other type,
                    // Double included, is compared as text.
                    Int::class.qualifiedName -> IntegerColumnType()
                    Long::class.qualifiedName -> LongColumnType()

                    else -> TextColumnType()
                }
            }
        } as IColumnType<PT & Any>
    )
