/*
 * Supplies a token String through a single suspend call.
 */
package app.repository

interface JwtTokenSource {
    suspend fun getJwtToken(): String
}
