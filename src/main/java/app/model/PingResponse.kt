/*
 * Carries a ping reply parsed by Gson, with JSON keys mapped through the SerializedName
 * annotations. Every field is nullable, so a missing key leaves its field null. Equality, hashing
 * and text output are written by hand over all four fields.
 */
package app.model

import com.google.gson.annotations.SerializedName

class PingResponse(
    @SerializedName("ClientServiceUrl") val clientServiceUrl: String?,
    @SerializedName("AnalyticsTransferUrl") val analyticsTransferUrl: String?,
    @SerializedName("LocalHttpCode") val httpCode: Int?,
    @SerializedName("LocalRedirectUrl") val redirectUrl: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingResponse) return false

        if (clientServiceUrl != other.clientServiceUrl) return false
        if (analyticsTransferUrl != other.analyticsTransferUrl) return false
        if (httpCode != other.httpCode) return false
        if (redirectUrl != other.redirectUrl) return false

        return true
    }

    /**
     * Combines the fields with the multiplier 31, with null counting as 0; for example, when every
     * field is null the result is 0.
     */
    override fun hashCode(): Int {
        var result = clientServiceUrl?.hashCode() ?: 0
        result = 31 * result + (analyticsTransferUrl?.hashCode() ?: 0)
        result = 31 * result + (httpCode?.hashCode() ?: 0)
        result = 31 * result + (redirectUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The first two fields are labelled with their JSON key names, and the other two with
        // their property names.
        return "PingResponse(ClientServiceUrl=$clientServiceUrl, AnalyticsTransferUrl=$analyticsTransferUrl, httpCode=$httpCode, redirectUrl=$redirectUrl)"
    }
}
