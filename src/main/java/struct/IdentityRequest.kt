package struct

import app.model.AuthResponse

/** Why the identity check is asked for, as the identity screen takes it ([AuthResponse.Trigger]). */
object IdentityRequest {
    object Source {
        val Order = AuthResponse.Trigger.Order
        val Payment = AuthResponse.Trigger.Payment
        val Profile = AuthResponse.Trigger.Profile
    }
}
