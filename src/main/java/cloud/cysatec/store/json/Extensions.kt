/*
 * Builds typed JSON paths into a DAO's document column from Kotlin property references and turns
 * them into Exposed expressions and queries. A path starts at jsonPathFrom and grows one step at a
 * time (nested properties, list elements, map keys, wrapper payloads); each step copies the DAO it
 * started from, so every later condition extracts from that DAO's document column. The path's
 * toString() text is what gets handed to Exposed's JSON extract and exists, and the conditions
 * built by where, between, inList, like and the null checks can be combined in the where block of
 * jsonQuery. When the final property's type has a custom serializer, values are serialized to text
 * and parsed back into the serializer's primitive kind, so the comparison uses that SQL type.
 * Otherwise values are compared as their own type, and enums are compared through their string
 * form.
 */
package cloud.cysatec.store.json

import cloud.cysatec.model.WithRevision
import cloud.cysatec.model.serializer.ExtendedSerializer
import cloud.cysatec.model.serializer.getSerializer
import cloud.cysatec.model.wrapper.ByteArrayWrapper
import cloud.cysatec.store.dao.DocumentDao
import kotlinx.serialization.descriptors.PrimitiveKind
import net.combase.korona.pos.next.EnumWrapper
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.between
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.SqlExpressionBuilder.lessEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.SqlExpressionBuilder.neq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notInList
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notLike
import org.jetbrains.exposed.sql.json.Exists
import org.jetbrains.exposed.sql.json.Extract
import org.jetbrains.exposed.sql.json.exists
import org.jetbrains.exposed.sql.json.extract
import org.jetbrains.exposed.sql.transactions.transaction
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf

/**
 * Root of every path: binds the first property to this DAO, which each later step carries forward
 * as daoOrigin. O appears only in the return type, so it comes from the expected type or from
 * explicit type arguments.
 */
fun <O : DocumentDao<R>, R : WithRevision, T> DocumentDao<R>.jsonPathFrom(property: KProperty1<R, T>): JsonPath<O, R, T> {
    return JsonPath(property = property, daoOrigin = this)
}

/**
 * Looks up a serializer by the class of the path's last property. Its primitiveKind decides which
 * SQL type the builders below extract and compare. A null result sends them to the plain or enum
 * branch.
 */
fun <O, R, T : Any> JsonPath<O, R, T>.getCustomSerializer(): ExtendedSerializer<T>? {
    return returnType().getSerializer()
}

/**
 * The safe cast yields null when the classifier is not a class, for example when the property's
 * type is a type parameter.
 */
private fun <R, T : Any, O> JsonPath<O, R, T>.returnType(): KClass<T>? {
    return property.returnType.classifier as? KClass<T>
}

/**
 * Each list step appends one text segment to the parent path and uses ListProperty with the
 * reified element class, so the new path's value type is the element type C. The segment here is
 * "%", and JsonPath decides how it is rendered.
 */
inline fun <R, reified C : Any, T: Iterable<C>?, O> JsonPath<O, R, T>.all(): JsonPath<O, Iterable<C>?, C> {
    return JsonPath(this, "%", ListProperty(C::class), this.daoOrigin)
}

/**
 * Uses the fixed segment "0", the same text atIndex(0) would produce.
 */
inline fun <R, reified C : Any, T: Iterable<C>?, O> JsonPath<O, R, T>.first(): JsonPath<O, Iterable<C>?, C> {
    return JsonPath(this, "0", ListProperty(C::class), this.daoOrigin)
}

/**
 * Uses its own fixed segment instead of a decimal index. atIndex(-1) would add "-1", which is a
 * different segment.
 */
inline fun <R, reified C : Any, T: Iterable<C>?, O> JsonPath<O, R, T>.last(): JsonPath<O, Iterable<C>?, C> {
    return JsonPath(this, "#-1", ListProperty(C::class), this.daoOrigin)
}

/**
 * The index is written as its decimal text, so atIndex(3) adds segment "3". No range check happens
 * here.
 */
inline fun <R, reified C : Any, T: Iterable<C>?, O> JsonPath<O, R, T>.atIndex(index: Int): JsonPath<O, Iterable<C>?, C> {
    return JsonPath(this, index.toString(), ListProperty(C::class), this.daoOrigin)
}

/**
 * No segment string is passed. The key travels inside MapProperty together with the reified value
 * class, which becomes the new path's value type.
 */
inline fun <R, reified V : Any, T: Map<String, V>?, O> JsonPath<O, R, T>.withKey(key: String): JsonPath<O, Map<String, V>?, V> {
    return JsonPath(this, property = MapProperty(V::class, key), daoOrigin = this.daoOrigin)
}

/**
 * Operator form of extract below, so a path can be written as root / Child::field. Both build the
 * same JsonPath.
 */
operator fun <PR, PT, R, O> JsonPath<O, PR, PT>.div(property: KProperty1<PT, R>) : JsonPath<O, PT, R> {
    return JsonPath(this, property = property, daoOrigin = this.daoOrigin)
}

/**
 * Appends a nested property whose receiver type PT must equal the parent path's value type, so
 * chained paths are type-checked against the model classes.
 */
fun <PR, PT, R, O> JsonPath<O, PR, PT>.extract(property: KProperty1<PT, R>) : JsonPath<O, PT, R> {
    return JsonPath(this, property = property, daoOrigin = this.daoOrigin)
}

/**
 * Steps into the payload of a ByteArrayWrapper through ByteArrayWrapperProperty, giving a path
 * whose value type is ByteArray.
 */
fun <PR, O> JsonPath<O, PR, ByteArrayWrapper>.extractByteArray() : JsonPath<O, ByteArrayWrapper, ByteArray> {
    return JsonPath(this, property = ByteArrayWrapperProperty(), daoOrigin = this.daoOrigin)
}

/**
 * Steps into an EnumWrapper's value. The reified enum class goes to EnumWrapperProperty, so the
 * new path's value type is the enum itself.
 */
inline fun <PR, O, reified T : Enum<T>> JsonPath<O, PR, EnumWrapper<T>>.extractEnumValue() : JsonPath<O, EnumWrapper<T>, T> {
    return JsonPath(this, property = EnumWrapperProperty(T::class), daoOrigin = daoOrigin)
}

/**
 * Runs the query in a transaction on db; with db null, Exposed picks its default database. where
 * defaults to Op.TRUE, so leaving it out adds no filter of its own. This function only chooses
 * between JsonQueryWithSerializer and JsonQueryPlain and passes each the extract expression it
 * needs.
 */
@Suppress("UNCHECKED_CAST")
inline fun <T : WithRevision, reified R : Any, B, O : DocumentDao<T>> DocumentDao<T>.jsonQuery(
    jsonPath: JsonPath<O, B, R>,
    db: Database? = null,
    noinline where: SqlExpressionBuilder.() -> Op<Boolean> = { Op.TRUE }
) : List<JsonQueryResult<R>> {
    // Decided from the path's final property. It fixes both the extraction type and which query
    // class runs.
    val serializer = jsonPath.getCustomSerializer()
    val queryString = jsonPath.toString()
    // Neither branch's type is tied to R by the compiler, hence the unchecked cast applied to the
    // whole if expression.
    return if (serializer != null) {
        // With a serializer, the extract type comes from its primitive kind rather than from R,
        // and the serializer goes into the query as well.
        val query = document.extractPrimitiveKind(serializer.primitiveKind, queryString)
        transaction(db, JsonQueryWithSerializer(this, query, where, serializer))
    } else {
        // Without a serializer, R is reified, so Exposed extracts directly as R.
        val query = document.extract<R>(queryString)
        transaction(db, JsonQueryPlain(this, query, where))
    } as List<JsonQueryResult<R>>
}

/**
 * Maps each PrimitiveKind to the matching Kotlin type for Exposed's reified extract, so INT gives
 * Extract<Int>. No else branch is needed because PrimitiveKind is sealed and all nine kinds are
 * listed.
 */
fun Column<*>.extractPrimitiveKind(kind: PrimitiveKind, from: String) : Extract<out Comparable<*>> {
    return when (kind) {
        PrimitiveKind.BOOLEAN -> extract<Boolean>(from)
        PrimitiveKind.BYTE -> extract<Byte>(from)
        PrimitiveKind.CHAR -> extract<Char>(from)
        PrimitiveKind.DOUBLE -> extract<Double>(from)
        PrimitiveKind.FLOAT -> extract<Float>(from)
        PrimitiveKind.INT -> extract<Int>(from)
        PrimitiveKind.LONG -> extract<Long>(from)
        PrimitiveKind.SHORT -> extract<Short>(from)
        PrimitiveKind.STRING -> extract<String>(from)
    }
}

/**
 * Uses Exposed's JSON exists on the column and path text of the DAO that started the path.
 */
fun <O, R, T> JsonPath<O, R, T>.isNotNull() : Exists {
    return daoOrigin.document.exists(toString())
}

/**
 * Counterpart of isNotNull, built from ExistsNot with the same column and path text.
 */
fun <O, R, T> JsonPath<O, R, T>.isNull() : Op<Boolean> = ExistsNot(this.daoOrigin.document, this.toString())

/**
 * Resolves to the JsonPath form of internalCheckList, not the Extract form, because the receiver
 * is a JsonPath. Serializer and enum handling therefore apply to the items.
 */
inline fun <O, R, reified T : Comparable<T>> JsonPath<O, R, T>.inList(items: Iterable<T>) : Op<Boolean> {
    return internalCheckList(true, items)
}

/**
 * Same conversions as inList, with contains = false producing NOT IN.
 */
inline fun <O, R, reified T : Comparable<T>> JsonPath<O, R, T>.notInList(items: Iterable<T>) : Op<Boolean> {
    return internalCheckList(false, items)
}

/**
 * Turns the boolean flag into Exposed's inList or notInList on an extract expression that is
 * already built. The JsonPath builders use it for the plain and enum cases.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "NAME_SHADOWING")
fun <T> Extract<T>.internalCheckList(contains: Boolean, items: Iterable<T>): Op<Boolean> {
    return when (contains) {
        true -> inList(items)
        false -> notInList(items)
    }
}

/**
 * Equality-only variant for values that need not be Comparable; where(ExposedOperator, ...) relies
 * on it.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "NAME_SHADOWING")
fun <T> Extract<T>.internalWhere(operator: ExposedOperator, other: T): Op<Boolean> {
    return when (operator) {
        ExposedOperator.EQUAL -> eq(other)
        ExposedOperator.NOT_EQUAL -> neq(other)
    }
}

/**
 * Full comparison set for Comparable values. Each operator maps one to one onto Exposed's eq, neq,
 * greater, greaterEq, lessEq and less.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST")
fun <T : Comparable<T>> Extract<T>.internalWhere(operator: ExposedOperatorComparable, other: T): Op<Boolean> {
    return when (operator) {
        ExposedOperatorComparable.EQUAL -> eq(other)
        ExposedOperatorComparable.NOT_EQUAL -> neq(other)
        ExposedOperatorComparable.GREATER -> greater(other)
        ExposedOperatorComparable.GREATER_EQUAL -> greaterEq(other)
        ExposedOperatorComparable.LESSER_EQUAL -> lessEq(other)
        ExposedOperatorComparable.LESSER -> less(other)
    }
}

/**
 * Chooses the SQL type of the extracted value, then converts every item into that type before
 * building IN or NOT IN. For example, with a serializer of kind INT whose serialize(x) returns
 * "42", the list becomes [42], checked against an Int extract. The conversions run eagerly on all
 * items, so text that does not parse, such as toInt on "4a", throws here before any SQL exists.
 */
@Suppress("UNCHECKED_CAST", "DuplicatedCode", "USELESS_CAST", "NAME_SHADOWING")
inline fun <O, R, reified T : Comparable<T>> JsonPath<O, R, T>.internalCheckList(contains: Boolean, items: Iterable<T>) : Op<Boolean> {
    val serializer = getCustomSerializer()
    val kind = serializer?.primitiveKind

    // Assigned inside the apply blocks. apply runs its lambda exactly once, which lets the
    // compiler treat op as definitely assigned at the return.
    var op: Op<Boolean>
    if (kind == null) {
        // Without a serializer, enum items are compared as text through toString, and every other
        // type is extracted and compared as T itself.
        op= if (T::class.isSubclassOf(Enum::class)) {
            this.daoOrigin.document.extract<String>(
                this.toString()
            ).internalCheckList(contains, items.map { it.toString() }) //converts all items to strings, because in enums, the string value is stored
        } else {
            this.daoOrigin.document.extract<T>(
                this.toString()
            ).internalCheckList(contains, items)
        }
    } else {
        // serializer is non-null in this branch because kind was read from it. Each branch
        // extracts with the type the kind names and parses serialize(item) back into that type.
        when (kind) {
            PrimitiveKind.BOOLEAN -> {
                this.daoOrigin.document.extract<Boolean>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        // toBoolean is true only for "true" in any letter case, so any other
                        // serialized text, such as "1", becomes false.
                        true -> inList(items.map { serializer.serialize(it).toBoolean() })
                        false -> notInList(items.map { serializer.serialize(it).toBoolean() })
                    }
                }
            }
            PrimitiveKind.BYTE -> {
                this.daoOrigin.document.extract<Byte>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        true -> inList(items.map { serializer.serialize(it).toByte() })
                        false -> notInList(items.map { serializer.serialize(it).toByte() })
                    }
                }
            }
            PrimitiveKind.CHAR -> {
                this.daoOrigin.document.extract<Char>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        // Only the first character of the serialized text is kept, and an empty
                        // serialization throws NoSuchElementException.
                        true -> inList(items.map { serializer.serialize(it).first() })
                        false -> notInList(items.map { serializer.serialize(it).first() })
                    }
                }
            }
            PrimitiveKind.DOUBLE -> {
                this.daoOrigin.document.extract<Double>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        true -> inList(items.map { serializer.serialize(it).toDouble() })
                        false -> notInList(items.map { serializer.serialize(it).toDouble() })
                    }
                }
            }
            PrimitiveKind.FLOAT -> {
                this.daoOrigin.document.extract<Float>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        true -> inList(items.map { serializer.serialize(it).toFloat() })
                        false -> notInList(items.map { serializer.serialize(it).toFloat() })
                    }
                }
            }
            PrimitiveKind.INT -> {
                this.daoOrigin.document.extract<Int>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        // Serialized text must be a plain decimal that fits in an Int, or toInt
                        // throws NumberFormatException.
                        true -> inList(items.map { serializer.serialize(it).toInt() })
                        false -> notInList(items.map { serializer.serialize(it).toInt() })
                    }
                }
            }
            PrimitiveKind.LONG -> {
                this.daoOrigin.document.extract<Long>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        true -> inList(items.map { serializer.serialize(it).toLong() })
                        false -> notInList(items.map { serializer.serialize(it).toLong() })
                    }
                }
            }
            PrimitiveKind.SHORT -> {
                this.daoOrigin.document.extract<Short>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        true -> inList(items.map { serializer.serialize(it).toShort() })
                        false -> notInList(items.map { serializer.serialize(it).toShort() })
                    }
                }
            }
            PrimitiveKind.STRING -> {
                this.daoOrigin.document.extract<String>(
                    this.toString()
                ).apply {
                    op = when (contains) {
                        // The STRING kind needs no parsing: the serialized text itself is the
                        // compared value.
                        true -> inList(items.map { serializer.serialize(it) })
                        false -> notInList(items.map { serializer.serialize(it) })
                    }
                }
            }
        }
    }
    return op
}

/**
 * Same type selection as internalCheckList, but for a single value and only EQUAL or NOT_EQUAL, so
 * T need not be Comparable. For example, with no serializer and T = String, where(EQUAL, "x")
 * becomes an extract<String> of the path compared with eq("x").
 */
@Suppress("UNCHECKED_CAST", "ControlFlowWithEmptyBody", "IfThenToSafeAccess", "NAME_SHADOWING")
inline fun <O, R, reified T : Any> JsonPath<O, R, T>.where(operator: ExposedOperator, other: T) : Op<Boolean> {
    val serializer = getCustomSerializer()
    val kind = serializer?.primitiveKind

    var op: Op<Boolean>
    if (kind == null) {
        // Enum values go through the String overload of internalWhere, so the database compares
        // text.
        if (T::class.isSubclassOf(Enum::class)) {
            this.daoOrigin.document.extract<String>(
                this.toString()
            ).apply {
                op = internalWhere(operator, other.toString()) //converts the value to a string, because in enums, the string value is stored
            }
        } else {
            this.daoOrigin.document.extract<T>(
                this.toString()
            ).apply {
                op = internalWhere(operator, other)
            }
        }
    } else {
        when (kind) {
            PrimitiveKind.BOOLEAN -> {
                this.daoOrigin.document.extract<Boolean>(
                    this.toString()
                ).apply {
                    // The value is serialized to text and then parsed into the extract type, so
                    // both sides of the comparison have the same type.
                    op = internalWhere(operator, serializer.serialize(other).toBoolean())
                }
            }
            PrimitiveKind.BYTE -> {
                this.daoOrigin.document.extract<Byte>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toByte())
                }
            }
            PrimitiveKind.CHAR -> {
                this.daoOrigin.document.extract<Char>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).first())
                }
            }
            PrimitiveKind.DOUBLE -> {
                this.daoOrigin.document.extract<Double>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toDouble())
                }
            }
            PrimitiveKind.FLOAT -> {
                this.daoOrigin.document.extract<Float>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toFloat())
                }
            }
            PrimitiveKind.INT -> {
                this.daoOrigin.document.extract<Int>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toInt())
                }
            }
            PrimitiveKind.LONG -> {
                this.daoOrigin.document.extract<Long>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toLong())
                }
            }
            PrimitiveKind.SHORT -> {
                this.daoOrigin.document.extract<Short>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toShort())
                }
            }
            PrimitiveKind.STRING -> {
                this.daoOrigin.document.extract<String>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other))
                }
            }
        }
    }
    return op
}

/**
 * Comparable variant that allows ordering operators. Enums are still compared as text here, so
 * GREATER and LESSER follow the database's string order of that text, not the enum declaration
 * order.
 */
@Suppress("UNCHECKED_CAST", "ControlFlowWithEmptyBody", "IfThenToSafeAccess", "NAME_SHADOWING", "USELESS_CAST")
inline fun <O, R, reified T : Comparable<T>> JsonPath<O, R, T>.where(operator: ExposedOperatorComparable, other: T): Op<Boolean> {
    val serializer = getCustomSerializer()
    val kind = serializer?.primitiveKind

    var op: Op<Boolean>
    if (kind == null) {
        if (T::class.isSubclassOf(Enum::class)) {
            this.daoOrigin.document.extract<String>(
                this.toString()
            ).apply {
                // For example, two enum names ALPHA and BETA order by their letters, whatever
                // their positions in the enum.
                op = internalWhere(operator, other.toString()) //converts the value to a string, because in enums, the string value is stored
            }
        } else {
            this.daoOrigin.document.extract<T>(
                this.toString()
            ).apply {
                op = internalWhere(operator, other)
            }
        }
    } else {
        // For numeric kinds the extract is typed, so ordering is numeric. With INT, serialized "9"
        // and "10" become 9 < 10, whereas under the STRING kind "10" sorts before "9".
        when (kind) {
            PrimitiveKind.BOOLEAN -> {
                this.daoOrigin.document.extract<Boolean>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toBoolean())
                }
            }
            PrimitiveKind.BYTE -> {
                this.daoOrigin.document.extract<Byte>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toByte())
                }
            }
            PrimitiveKind.CHAR -> {
                this.daoOrigin.document.extract<Char>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).first())
                }
            }
            PrimitiveKind.DOUBLE -> {
                this.daoOrigin.document.extract<Double>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toDouble())
                }
            }
            PrimitiveKind.FLOAT -> {
                this.daoOrigin.document.extract<Float>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toFloat())
                }
            }
            PrimitiveKind.INT -> {
                this.daoOrigin.document.extract<Int>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toInt())
                }
            }
            PrimitiveKind.LONG -> {
                this.daoOrigin.document.extract<Long>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toLong())
                }
            }
            PrimitiveKind.SHORT -> {
                this.daoOrigin.document.extract<Short>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other).toShort())
                }
            }
            PrimitiveKind.STRING -> {
                this.daoOrigin.document.extract<String>(
                    this.toString()
                ).apply {
                    op = internalWhere(operator, serializer.serialize(other))
                }
            }
        }
    }
    return op
}

/**
 * SQL BETWEEN, which includes both bounds, on the extracted value, with each bound converted the
 * same way where converts its value. Bounds in the wrong order match nothing: BETWEEN 10 AND 5 is
 * never true.
 */
@Suppress("UNCHECKED_CAST", "DuplicatedCode", "USELESS_CAST")
inline fun <O, R, reified T : Any> JsonPath<O, R, T>.between(from: T, to: T) : Op<Boolean> {
    val serializer = getCustomSerializer()
    val kind = serializer?.primitiveKind

    if (kind == null) {
        // Enum bounds become text, so the range runs over string order of the names rather than
        // over enum positions.
        return if (T::class.isSubclassOf(Enum::class)) {
            this.daoOrigin.document.extract<String>(
                this.toString()
            ).between(from.toString(), to.toString()) //converts both bounds to strings, because in enums, the string value is stored
        } else {
            this.daoOrigin.document.extract<T>(
                this.toString()
            ).between(from, to)
        }
    } else {
        // Each branch returns its expression directly, so no shared op variable is needed, unlike
        // in where and internalCheckList.
        return when (kind) {
            PrimitiveKind.BOOLEAN -> {
                this.daoOrigin.document.extract<Boolean>(
                    this.toString()
                ).between(serializer.serialize(from).toBoolean(),
                    serializer.serialize(to).toBoolean())
            }
            // For example, with serialized bounds "1" and "5", the condition is an Int-valued
            // BETWEEN 1 AND 5 on a Byte extract.
            PrimitiveKind.BYTE -> {
                this.daoOrigin.document.extract<Byte>(
                    this.toString()
                ).between(serializer.serialize(from).toByte(),
                    serializer.serialize(to).toByte())
            }
            PrimitiveKind.CHAR -> {
                this.daoOrigin.document.extract<Char>(
                    this.toString()
                ).between(serializer.serialize(from).first(),
                    serializer.serialize(to).first())
            }
            PrimitiveKind.DOUBLE -> {
                this.daoOrigin.document.extract<Double>(
                    this.toString()
                ).between(serializer.serialize(from).toDouble(),
                    serializer.serialize(to).toDouble())
            }
            PrimitiveKind.FLOAT -> {
                this.daoOrigin.document.extract<Float>(
                    this.toString()
                ).between(serializer.serialize(from).toFloat(),
                    serializer.serialize(to).toFloat())
            }
            PrimitiveKind.INT -> {
                this.daoOrigin.document.extract<Int>(
                    this.toString()
                ).between(serializer.serialize(from).toInt(),
                    serializer.serialize(to).toInt())
            }
            PrimitiveKind.LONG -> {
                this.daoOrigin.document.extract<Long>(
                    this.toString()
                ).between(serializer.serialize(from).toLong(),
                    serializer.serialize(to).toLong())
            }
            PrimitiveKind.SHORT -> {
                this.daoOrigin.document.extract<Short>(
                    this.toString()
                ).between(serializer.serialize(from).toShort(),
                    serializer.serialize(to).toShort())
            }
            PrimitiveKind.STRING -> {
                this.daoOrigin.document.extract<String>(
                    this.toString()
                ).between(serializer.serialize(from),
                    serializer.serialize(to))
            }
        }
    }
}

/**
 * Only for String-valued paths, with no serializer lookup, unlike where. The pattern goes to SQL
 * LIKE unchanged, so % matches any run of characters and _ matches any single character.
 */
fun <O, R> JsonPath<O, R, String>.like(pattern: String) : Op<Boolean> {
    return this.daoOrigin.document.extract<String>(
        this.toString()
    ).like(pattern)
}

/**
 * Negated form of like with the same String extract and the same wildcard rules.
 */
fun <O, R> JsonPath<O, R, String>.notLike(pattern: String) : Op<Boolean> {
    return this.daoOrigin.document.extract<String>(
        this.toString()
    ).notLike(pattern)
}
