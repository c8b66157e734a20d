/*
 * Declares the UI calls a joint-trip card presenter makes on its view: messages and loaders, seat
 * choice, the driver's photo and contact, requests for personal data, ticket types, notes and
 * closing. It extends AttachableContext. FieldState and KeyValue are imported under local aliases
 * that only rename them.
 */
package com.priravik.priravik.feature.joint_trip

import android.graphics.Bitmap
import app.model.FieldState as NameField
import app.model.KeyValue as TicketSubject
import com.priravik.priravik.feature.core.AttachableContext

/**
 * The joint trip card as its presenter drives it.
 */
interface JointTripInfoView : AttachableContext {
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
    fun showTicketTypes(types: List<TicketSubject>)
    fun showSeatsPicker(freeSeats: Int)
    fun showContactDialog(orderId: Long?, subjects: List<TicketSubject>?)
    fun showNote(value: CharSequence?)
}
