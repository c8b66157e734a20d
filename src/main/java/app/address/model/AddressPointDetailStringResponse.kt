/*
 * Gson-mapped pair of optional strings, read from JSON keys def and trl.
 */
package app.address.model

import com.google.gson.annotations.SerializedName

data class AddressPointDetailStringResponse(
        @SerializedName("def") val def: String? = null,
        @SerializedName("trl") val trl: String? = null)
