/*
 * Sends joint trip screen events to an AnalyticsSink, one event per method. Most methods build
 * their parameters by passing an empty LinkedHashMap and a list of pairs to
 * EventParams.withParams; the pair for oid or count is null when the item or that value is
 * missing, and o_status may carry a null value. Only trackCallClick and trackCallApr skip this.
 * The one piece of state is cancelDialogOpen: trackReservDlgOpen sets it, and trackReservOkClick
 * and trackReservCancelClick clear it, so the reservation-cancel event is sent only after the
 * dialog was opened.
 */
package com.priravik.priravik.feature.joint_trip

import analytics.AnalyticsSink
import analytics.EventParams
import app.order.ContactInfo
import com.priravik.priravik.struct.JointTripItem

class JointTripAnalytics(
    private val analytics: AnalyticsSink
) : JointTripEvents {
    /**
     * True from trackReservDlgOpen until trackReservOkClick or trackReservCancelClick runs.
     * trackCancelDlgBack and trackReservDlgCancelClick leave it unchanged.
     */
    private var cancelDialogOpen = false

    /**
     * Код статуса заказа для параметра o_status.
     */
    private fun orderStatusCode(item: JointTripItem?): String? = when {
        item?.isDone() == true -> "1"
        item?.isCancelled() == true -> "0"
        item?.seatsCount() ?. let { it > 0 } == true -> "2"
        item?.isBooked() == true -> "3"
        item?.isPending() == true -> "4"
        else -> null
    }

    override fun trackOpen(item: JointTripItem?) {
        // For a null item, or a null id(), no oid pair is added, and o_status is sent with a null
        // value.
        analytics.trackEventWithParams("GDriveOpen", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackCallClick() {
        analytics.trackEvent("GDriveCallClk")
    }

    override fun trackCallApr(contact: ContactInfo?) {
        analytics.trackEventWithParams(
            "GDriveCallApr",
            mapOf("method" to (contact?.methods?.firstOrNull()?.value ?: ""))
        )
    }

    override fun trackProceedClick(item: JointTripItem?) {
        analytics.trackEventWithParams("GDriveProceedClk", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            "o_status" to orderStatusCode(item)
        ))
    }

    /**
     * count comes from the item's own seatsCount(), while count_my is the caller's seatsCount
     * argument, so the two values can differ.
     */
    override fun trackCancelClick(item: JointTripItem?, seatsCount: Int) {
        analytics.trackEventWithParams("GDriveCancelClk", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            item?.seatsCount()?.let { "count" to it.toString() },
            "count_my" to seatsCount.toString(),
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackCancelOkClick(item: JointTripItem?, seatsCount: Int) {
        analytics.trackEventWithParams("GDriveCancelApr", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            item?.seatsCount()?.let { "count" to it.toString() },
            "count_drop" to seatsCount.toString(),
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackReservGd(item: JointTripItem?, seatsCount: Int) {
        analytics.trackEventWithParams("GDriveReservGd", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            item?.seatsCount()?.let { "count" to it.toString() },
            "count_my" to seatsCount.toString(),
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackReservDlgOpen(item: JointTripItem?) {
        // Setting the flag here is what lets one later trackReservCancelClick send its event.
        cancelDialogOpen = true
        analytics.trackEventWithParams("GDriveDlgReservOpen", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackReservOkClick(item: JointTripItem?, seatsCount: Int) {
        // Clearing the flag means a trackReservCancelClick after confirming sends nothing until
        // the dialog is opened again.
        cancelDialogOpen = false
        analytics.trackEventWithParams("GDriveDlgReservOkClk", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            item?.seatsCount()?.let { "count" to it.toString() },
            "count_my" to seatsCount.toString(),
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackReservCancelClick(item: JointTripItem?) {
        // Example: open the dialog, then cancel, and the event is sent and the flag turns false; a
        // second cancel sends nothing.
        if (cancelDialogOpen) {
            cancelDialogOpen = false
            analytics.trackEventWithParams("GDriveDlgReservCancelClk", EventParams.withParams(
                LinkedHashMap<String, String>(),
                item?.id()?.let { "oid" to it.toString() },
                "o_status" to orderStatusCode(item)
            ))
        }
    }

    override fun trackCancelDlgBack(item: JointTripItem?) {
        analytics.trackEventWithParams("GDriveDlgCancelDlgBack", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            "o_status" to orderStatusCode(item)
        ))
    }

    override fun trackReservDlgCancelClick(item: JointTripItem?, seatsCount: Int) {
        analytics.trackEventWithParams("GDriveDlgCancelOkClk", EventParams.withParams(
            LinkedHashMap<String, String>(),
            item?.id()?.let { "oid" to it.toString() },
            item?.seatsCount()?.let { "count" to it.toString() },
            "count_my" to seatsCount.toString(),
            "count_drop" to seatsCount.toString(),
            "o_status" to orderStatusCode(item)
        ))
    }
}
