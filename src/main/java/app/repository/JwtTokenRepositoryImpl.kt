/*
 * Takes the token from getBonusInfo, or an empty string when the response is null or unsuccessful.
 */
package app.repository

import com.priravik.priravik.api.PriravikApi

internal class JwtTokenRepositoryImpl(
    private val serverApi: PriravikApi,
) : JwtTokenSource {

    override suspend fun getJwtToken(): String = serverApi.getBonusInfo()?.takeIf { it.success }?.token ?: ""
}
