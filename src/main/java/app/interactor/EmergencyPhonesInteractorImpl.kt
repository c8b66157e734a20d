/*
 * Forwards each emergency phone operation straight to the server API, with no caching or
 * dispatcher switching of its own.
 */
package app.interactor

import app.model.EmergencyPhone
import app.model.ProfileSettings
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SuccessMessageResponse

class EmergencyPhonesInteractorImpl(private val serverApi: PriravikApi) : BaseRepository(), EmergencyPhonesInteractor {
    override suspend fun addEmergencyPhone(name: String, phone: String): SuccessMessageResponse {
        // A null API result is replaced with a default-constructed SuccessMessageResponse, so
        // callers never receive null.
        return serverApi.addContact(name = name, phone = phone) ?: SuccessMessageResponse()
    }

    override suspend fun getEmergencyPhones(): ProfileSettings {
        return serverApi.getSettings()
    }

    override suspend fun deleteEmergencyPhone(emergencyPhone: EmergencyPhone?): SuccessMessageResponse {
        // A null phone skips the server call entirely; otherwise only its id is sent for deletion.
        return emergencyPhone?.let { serverApi.deleteEmergencyPhone(it.id) } ?: SuccessMessageResponse()
    }

    override suspend fun editEmergencyPhone(emergencyPhone: EmergencyPhone): SuccessMessageResponse {
        return serverApi.saveEmergencyPhone(emergencyPhone) ?: SuccessMessageResponse()
    }

}
