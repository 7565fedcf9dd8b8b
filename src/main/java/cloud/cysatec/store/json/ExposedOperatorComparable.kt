/*
 * Names six operators: equality, inequality and four ordering comparisons.
 */
package cloud.cysatec.store.json

enum class ExposedOperatorComparable {
    EQUAL,
    NOT_EQUAL,
    GREATER,
    GREATER_EQUAL,
    LESSER_EQUAL,
    LESSER
}
