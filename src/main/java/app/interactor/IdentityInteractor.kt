/*
 * checkIdentity and verify both forward to isIdentityComplete, so that is the only method an
 * implementation must provide.
 */
package app.interactor

import android.content.Context

interface IdentityInteractor {
    suspend fun isIdentityComplete(context: Context): Boolean
    suspend fun checkIdentity(context: Context): Boolean = isIdentityComplete(context)
    suspend fun verify(context: Context): Boolean = isIdentityComplete(context)
}
