package app.model

import com.google.gson.annotations.SerializedName

/**
 * The remote config host lists ("hosts", "hosts_<mcc>"): groups of API hosts for a city and/or
 * locale; the group with neither is for everyone.
 */
data class HostsConfig(
    @field:SerializedName("groups") val groups: List<HostsGroup>? = null
) {
    data class HostsGroup(
        @field:SerializedName("cityId") val cityId: Int? = null,
        @field:SerializedName("locale") val locale: String? = null,
        @field:SerializedName("hosts") val hosts: List<String>? = null
    )
}
