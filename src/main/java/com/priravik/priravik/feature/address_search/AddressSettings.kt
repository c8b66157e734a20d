package com.priravik.priravik.feature.address_search

import com.google.gson.annotations.SerializedName

/**
 * How the address search opens for this client, as the hello reply sets it: whether the result
 * list shows at once (for the first point, for the others, or always), and which extra search
 * options the screen offers.
 */
data class AddressSettings(
    @field:SerializedName("ShowListForFirstPoint") val showListForFirstPoint: Boolean = false,
    @field:SerializedName("ShowListForOtherPoints") val showListForOtherPoints: Boolean = false,
    @field:SerializedName("AddressesListVisible") val addressesListVisible: Boolean = false,
    @field:SerializedName("SearchOption") val searchOption: Boolean = false,
    @field:SerializedName("SecondPointOption") val secondPointOption: Boolean = false
)
