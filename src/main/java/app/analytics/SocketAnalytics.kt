/*
 * Reports socket lifecycle callbacks as statusSocket events, each with a status field and details
 * for its case. Every callback reads the enabledAnalSocketLogs remote config value on each call,
 * with a default of 0. An event is sent only when that value is exactly 1.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.WebSocketMessageContract
import app.remoteconfig.GetIntRemoteConfigUseCase

/** Analytics for socket lifecycle events. */
class SocketAnalyticsTracker(
    private val analytics: AnalyticsSink,
    private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
) : ResultCallback {

    override fun onSuccess() {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "connected",
            ))
        }
    }

    /**
     * The numeric code is sent as text, together with the reason string.
     */
    override fun onErrorCode(code: Int, reason: String) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "disconnected",
                "code" to code.toString(),
                "reason" to reason,
            ))
        }
    }

    override fun onError(t: Throwable) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            // Only the exception's simple class name is sent, not its message.
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "disconnected with error",
                "error" to t.javaClass.simpleName,
            ))
        }
    }

    /**
     * A null message or a null guid is sent as an empty guid.
     */
    override fun onResult(value: WebSocketMessageContract?) {
        if (getIntFromRemoteConfigUseCase("enabledAnalSocketLogs", 0) == 1) {
            analytics.trackEventWithParams("statusSocket", mapOf(
                "status" to "message",
                "guid" to (value?.guid ?: ""),
            ))
        }
    }
}
