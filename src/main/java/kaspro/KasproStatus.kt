package kaspro

import com.google.gson.annotations.SerializedName

/** The wallet account's state; KasproStatusType is a client who still has to register. */
enum class KasproStatus {
    @SerializedName("unregistered") Unregistered,
    @SerializedName("registered") Registered,
    @SerializedName("activated") Activated,
    @SerializedName("need_registration") KasproStatusType
}
