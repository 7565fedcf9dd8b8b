/*
 * Names the two operators for equality and inequality comparisons.
 */
package cloud.cysatec.store.json

enum class ExposedOperator {
    EQUAL,
    NOT_EQUAL
}
