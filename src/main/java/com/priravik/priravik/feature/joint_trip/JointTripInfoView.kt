package com.priravik.priravik.feature.joint_trip

import android.graphics.Bitmap
import model.NameField
import model.TicketSubject

/**
 * The joint trip card as its presenter drives it.
 */
interface JointTripInfoView {
    fun openOnboarding(type: String?)
    fun showMessage(text: String?)
    fun onSeatsChanged(seatsCount: Int)
    fun showLoader(text: String?, icon: Bitmap?, hideAfterMillis: Long, onHide: (() -> Unit)?)
    fun hideLoader()
    fun updateTripInfo()
    fun showDriverPhoto(bitmap: Bitmap?)
    fun setContactDriverEnabled(enable: Boolean)
    fun requestPersonalInfo(name: NameField, surname: NameField, patronymic: NameField)
    fun setBannerVisible(visible: Boolean)
    fun updateLocationMarker()
    fun onSeatsConfirmed()
    fun setExtraActionProgress(visible: Boolean)
    fun onTripLoaded()
    fun close()
    fun showTicketTypes()
    fun showSeatsPicker(freeSeats: Int)
    fun showContactDialog(orderId: Long?, subjects: List<TicketSubject>?)
    fun showNote(value: CharSequence?)
}
