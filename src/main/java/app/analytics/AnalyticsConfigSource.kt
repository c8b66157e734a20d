package app.analytics

import com.priravik.analytics.data.models.PriravikAnalyticsConfig
import kotlinx.coroutines.flow.Flow

/** Where the first-party analytics upload takes its settings and the hosts it sends to. */
interface AnalyticsConfigSource {
    suspend fun getConfig(): PriravikAnalyticsConfig?

    fun observeHosts(): Flow<String>
}
