package kaspro

import com.google.gson.annotations.SerializedName

/** The wallet account's state. */
enum class KasproStatus {
    @SerializedName(value = "unregistered", alternate = ["need_registration"]) Unregistered,
    @SerializedName("registered") Registered,
    @SerializedName("activated") Activated;

    companion object {
        /** A client who still has to register: the menu's name for [Unregistered]. */
        val KasproStatusType get() = Unregistered
    }
}
