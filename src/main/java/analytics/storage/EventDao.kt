/*
 * Declares suspend operations that store analytics events, read them by status, attach a session
 * id to events by id, change their status, and delete them by id or by status.
 */
package analytics.storage

import com.priravik.analytics.data.entity.AnalyticsEvent

// Data Access Object
interface EventDao {
    suspend fun insertEvents(value: List<AnalyticsEvent>)

    suspend fun getEventsByStatus(status: AnalyticsEvent.Status): List<AnalyticsEvent>

    suspend fun assignSessionToEvents(idList: List<Long>, sessionId: String)

    suspend fun deleteEventsByIds(list: List<Long>)

    suspend fun deleteEventsByStatuses(list: List<AnalyticsEvent.Status>)

    suspend fun updateEventStatus(idList: List<Long>, status: AnalyticsEvent.Status)
}
