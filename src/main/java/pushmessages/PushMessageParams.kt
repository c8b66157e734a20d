package pushmessages

import com.google.gson.annotations.SerializedName

/**
 * How a push is shown: lifetime in seconds (0 = forever), displayType (1, 2 dialogs, 3 heads-up),
 * sound (0 = silent), the most times it is shown, what its expiry does (1 = report it), the trip
 * statuses it belongs to, title, images and buttons.
 */
data class PushMessageParams(
    @field:SerializedName("Lifetime") var lifetime: Int = 0,
    @field:SerializedName("DisplayType") var displayType: Int = 0,
    @field:SerializedName("Sound") var sound: Int = 0,
    @field:SerializedName("MaxShowCount") var maxShowCount: Int? = null,
    @field:SerializedName("ExpireAction") var expireAction: Int = 0,
    @field:SerializedName("Statuses") var statuses: List<String>? = null,
    @field:SerializedName("Title") var title: String? = null,
    @field:SerializedName("Images") var images: Images? = null,
    @field:SerializedName("Buttons") var buttons: List<PushMessageButton?>? = null,
    @field:SerializedName("ShowType") var showType: Int? = null,
    @field:SerializedName("Nm") var nm: Int? = null,
    @field:SerializedName("Ttl") var ttl: Int? = null
) {
    /** True when the message is bound to no status or to the given one. */
    fun matchesStatus(status: String?): Boolean {
        val list = statuses
        if (list.isNullOrEmpty()) return true
        return status != null && list.contains(status)
    }

    data class Images(
        @field:SerializedName("IconUrl") val iconUrl: String? = null,
        @field:SerializedName("BannerUrl") val bannerUrl: String? = null,
        @field:SerializedName("BannerTitle") val bannerTitle: String? = null,
        @field:SerializedName("BannerText") val bannerText: String? = null,
        @field:SerializedName("Small") val small: String? = null,
        @field:SerializedName("Big") val big: String? = null
    )
}
