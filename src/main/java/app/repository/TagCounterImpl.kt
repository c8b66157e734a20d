/*
 * Counts tags in a ConcurrentHashMap; merge inserts 1 or adds 1 atomically, and unseen tags read
 * as 0.
 */
package app.repository

import java.util.concurrent.ConcurrentHashMap

class TagCounterImpl : TagCounter {

    private val counters = ConcurrentHashMap<String, Int>()

    override fun increment(tag: String) {
        counters.merge(tag, 1, Int::plus)
    }

    override fun getCount(tag: String): Int {
        return counters[tag] ?: 0
    }
}
