/*
 * Holds what a server dialog or push shows, as Gson reads it from the message JSON, and passes it
 * between Android components as a parcel. The outer class parcels itself as one JSON string.
 * Header and HtmlContent can also be parcelled on their own, writing their strings field by field.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * What a server dialog or push shows: mode 1 plays a sound, mode 2 is a dialog; an optional header
 * and HTML body, the buttons, and the hosts an ADD_HOST message carries.
 */
data class DialogContent(
    @field:SerializedName("Mode") var mode: Int = 0,
    @field:SerializedName("Type") var type: String? = null,
    @field:SerializedName("Title") var title: String? = null,
    @field:SerializedName("Header") var header: Header? = null,
    @field:SerializedName("HtmlContent") var htmlContent: HtmlContent? = null,
    @field:SerializedName("Buttons") var buttons: List<DialogButton>? = null,
    @field:SerializedName("Priority") var priority: Int = 0,
    @field:SerializedName("Hosts") var hosts: List<String>? = null,
    @field:SerializedName("Inbox") var inbox: Int? = null,
    @field:SerializedName("ShowType") var showType: Int? = null,
    @field:SerializedName("Nm") var nm: Int? = null,
    @field:SerializedName("Ttl") var ttl: Int? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes the whole object, including the nested header, body, buttons and hosts, as one JSON
     * string, so new fields travel without changes here. createFromParcel must read the string
     * back with Gson in the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<DialogContent> {
        /**
         * Gson rebuilds the whole tree from the one string. The parcel code of Header and
         * HtmlContent plays no part on this path.
         */
        override fun createFromParcel(parcel: Parcel): DialogContent =
            Gson().fromJson(parcel.readString(), DialogContent::class.java)

        override fun newArray(size: Int): Array<DialogContent?> = arrayOfNulls(size)
    }

    /** A coloured or pictured header over the dialog text. */
    data class Header(
        @field:SerializedName("Text") var text: String? = null,
        @field:SerializedName("Color") var color: String? = null,
        @field:SerializedName("ImageUrl") var imageUrl: String? = null,
        @field:SerializedName("IconUrl") var iconUrl: String? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The order text, color, imageUrl, iconUrl must match the positional constructor
            // arguments read in createFromParcel, because the parcel carries no field names.
            parcel.writeString(text)
            parcel.writeString(color)
            parcel.writeString(imageUrl)
            parcel.writeString(iconUrl)
        }

        companion object CREATOR : Parcelable.Creator<Header> {
            override fun createFromParcel(parcel: Parcel): Header =
                Header(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<Header?> = arrayOfNulls(size)
        }
    }

    /** The dialog body as inline HTML or as a page to load. */
    data class HtmlContent(
        @field:SerializedName("Html") var html: String? = null,
        @field:SerializedName("Url") var url: String? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes html and then url. createFromParcel passes its two reads to the constructor
            // in that same order.
            parcel.writeString(html)
            parcel.writeString(url)
        }

        companion object CREATOR : Parcelable.Creator<HtmlContent> {
            override fun createFromParcel(parcel: Parcel): HtmlContent =
                HtmlContent(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<HtmlContent?> = arrayOfNulls(size)
        }
    }
}
