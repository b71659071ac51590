/*
 * Clamps comparable numbers from below with orMin or from above with orMax.
 */
package jetbrains.youtrack.core.util.number

fun <T> T.orMin(min: T): T  where T : Number, T : Comparable<T> {
    return if (this < min) min else this
}

fun <T> T.orMax(max: T): T  where T : Number, T : Comparable<T> {
    return if (this > max) max else this
}
