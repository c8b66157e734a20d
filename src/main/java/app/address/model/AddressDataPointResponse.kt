/*
 * Gson-mapped point holding an optional title and subtitle; fields absent from JSON stay null.
 */
package app.address.model

import com.google.gson.annotations.SerializedName

data class AddressDataPointResponse(
        @SerializedName("title") val title: AddressPointDetailStringResponse? = null,
        @SerializedName("subtitle") val subtitle: AddressPointDetailStringResponse? = null)
