/*
 * Contract for counting how many times each string tag occurs.
 */
package app.repository

interface TagCounter {

    fun increment(tag: String)

    fun getCount(tag: String): Int
}
