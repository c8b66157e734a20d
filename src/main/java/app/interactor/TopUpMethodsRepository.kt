/*
 * Declares access to top-up methods: a suspend getter, and a loader that takes an onlyRefresh flag
 * and may throw.
 */
package app.interactor

import com.priravik.priravik.struct.KasproTopUpMethod

interface TopUpMethodsRepository {

    suspend fun getTopUpMethods(): List<KasproTopUpMethod>

    @Throws(Exception::class)
    suspend fun loadTopUpMethods(onlyRefresh: Boolean)
}
