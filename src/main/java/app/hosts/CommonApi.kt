/*
 * Contract for pinging a server about a move between cities.
 */
package app.hosts

import app.model.City
import app.model.PingResponse

interface CommonApi {
    suspend fun ping(server: String, oldCity: City?, newCity: City?): PingResponse?
}
