package settings

import com.google.gson.annotations.SerializedName

/**
 * The "ValuesForWaitingPanel" system parameter: after [delay] seconds the wait-time panel shows
 * [text] for [duration] seconds.
 */
data class WaitingPanelValues(
    @SerializedName("Delay") val delay: Int = 0,
    @SerializedName("Duration") val duration: Int = 0,
    @SerializedName("Text") val text: String = ""
)
