/*
 * Wraps any two values in a Kotlin Pair, first then second.
 */
package app.util

object PairFactory {
    fun <K, V> create(first: K, second: V): Pair<K, V> = Pair(first, second)
}
