/*
 * Gson reads the server's permissions for editing a running trip into booleans, and any flag the
 * JSON leaves out is false. The derived properties pair the master IsAllowed flag with one
 * specific flag, so a specific flag alone grants nothing.
 */
package app.order

import com.google.gson.annotations.SerializedName

/**
 * What the server lets the client change in a running trip.
 */
data class AllowedChanges(
    @field:SerializedName("IsAllowed") val isAllowed: Boolean = false,
    @field:SerializedName("CanEdit") val canEdit: Boolean = false,
    @field:SerializedName("CanEditFirst") val canEditFirst: Boolean = false,
    @field:SerializedName("CanMoveFirst") val canMoveFirst: Boolean = false,
    @field:SerializedName("CanMoveLast") val canMoveLast: Boolean = false,
    @field:SerializedName("CanDeleteLast") val canDeleteLast: Boolean = false,
    @field:SerializedName("CanAddAfter") val canAddAfter: Boolean = false,
    @field:SerializedName("CanChangeTariff") val canChangeTariff: Boolean = false,
    @field:SerializedName("CanChangePayment") val canChangePayment: Boolean = false,
    @field:SerializedName("CanChangeOptions") val canChangeOptions: Boolean = false,
    @field:SerializedName("CanChangeComment") val canChangeComment: Boolean = false,
    @field:SerializedName("CanChangeTime") val canChangeTime: Boolean = false
) {
    val isAllowedChange: Boolean get() = isAllowed

    /**
     * True only when both flags are set; for example, CanEdit true with IsAllowed false gives
     * false.
     */
    val isPointsChangeAllowed: Boolean get() = isAllowed && canEdit

    val isOptionsChangeAllowed: Boolean get() = isAllowed && canChangeOptions
}
