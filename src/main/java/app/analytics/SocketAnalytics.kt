package app.analytics

import analytics.AnalyticsSink
import app.model.TemplateWebSocketMessage
import app.remoteconfig.usecase.GetIntRemoteConfigUseCase

/** Analytics for socket lifecycle events. */
class SocketAnalyticsTracker(
    private val analytics: AnalyticsSink,
    private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
) : SocketAnalyticsCallback {

    override fun socketConnected() {
        // Logging stays off unless remote config returns exactly 1, and 0 is the fallback. The
        // flag is read on every event, so a changed value applies without recreating the tracker.
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "connected",
            ))
        }
    }

    override fun socketDisconnected(code: Int, reason: String) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "disconnected",
                "code" to code.toString(),
                "reason" to reason,
            ))
        }
    }

    override fun socketError(t: Throwable) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "disconnected with error",
                "error" to t.javaClass.simpleName,
            ))
        }
    }

    override fun newMessage(message: TemplateWebSocketMessage?) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "message",
                "guid" to (message?.guid ?: ""),
            ))
        }
    }
}
