package com.priravik.priravik.feature.joint_trip

import app.order.ContactInfo
import com.priravik.priravik.struct.JointTripItem

/**
 * Each method sends the one event named in its doc. seatsCount is reported as given under count_my
 * or count_drop, while count is read from the item itself.
 */
interface JointTripEvents {
    /**
     * GDriveOpen.
     * Параметры: oid - ID заказа. o_status - статус заказа.
     */
    fun trackOpen(item: JointTripItem?)
    /**
     * GDriveCallClk.
     */
    fun trackCallClick()
    /**
     * GDriveCallApr.
     * Параметры: method - способ связи.
     */
    fun trackCallApr(contact: ContactInfo?)
    /**
     * GDriveProceedClk.
     * Параметры: oid - ID заказа. o_status - статус заказа.
     */
    fun trackProceedClick(item: JointTripItem?)
    /**
     * GDriveCancelClk.
     * Параметры: oid - ID заказа. count - количество мест. count_my - количество мест из seatsCount. o_status - статус заказа.
     */
    fun trackCancelClick(item: JointTripItem?, seatsCount: Int)
    /**
     * GDriveCancelApr.
     * Параметры: oid - ID заказа. count - количество мест. count_drop - количество мест из seatsCount. o_status - статус заказа.
     */
    fun trackCancelOkClick(item: JointTripItem?, seatsCount: Int)
    /**
     * GDriveReservGd.
     * Параметры: oid - ID заказа. count - количество мест. count_my - количество мест из seatsCount. o_status - статус заказа.
     */
    fun trackReservGd(item: JointTripItem?, seatsCount: Int)
    /**
     * GDriveDlgReservOpen.
     * Параметры: oid - ID заказа. o_status - статус заказа.
     */
    fun trackReservDlgOpen(item: JointTripItem?)
    /**
     * GDriveDlgReservOkClk.
     * Параметры: oid - ID заказа. count - количество мест. count_my - количество мест из seatsCount. o_status - статус заказа.
     */
    fun trackReservOkClick(item: JointTripItem?, seatsCount: Int)
    /**
     * GDriveDlgReservCancelClk. Отправляется, только если перед этим был открыт диалог бронирования.
     * Параметры: oid - ID заказа. o_status - статус заказа.
     */
    fun trackReservCancelClick(item: JointTripItem?)
    /**
     * GDriveDlgCancelDlgBack.
     * Параметры: oid - ID заказа. o_status - статус заказа.
     */
    fun trackCancelDlgBack(item: JointTripItem?)
    /**
     * GDriveDlgCancelOkClk.
     * Параметры: oid - ID заказа. count - количество мест. count_my и count_drop - количество мест из seatsCount. o_status - статус заказа.
     */
    fun trackReservDlgCancelClick(item: JointTripItem?, seatsCount: Int)
}
