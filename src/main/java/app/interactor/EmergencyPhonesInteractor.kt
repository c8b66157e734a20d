/*
 * Contract for managing emergency phone contacts: adding one, listing them through the profile
 * settings, deleting and editing, each as a suspend call.
 */
package app.interactor

import app.model.EmergencyPhone
import app.model.ProfileSettings
import com.priravik.priravik.struct.SuccessMessageResponse

interface EmergencyPhonesInteractor {

    suspend fun addEmergencyPhone(name: String, phone: String): SuccessMessageResponse

    suspend fun getEmergencyPhones(): ProfileSettings

    suspend fun deleteEmergencyPhone(emergencyPhone: EmergencyPhone?): SuccessMessageResponse

    suspend fun editEmergencyPhone(emergencyPhone: EmergencyPhone): SuccessMessageResponse

}
