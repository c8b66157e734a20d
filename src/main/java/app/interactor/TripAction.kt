/*
 * Models trip actions as a sealed hierarchy. Its one case carries a trip id and chat text.
 */
package app.interactor

sealed class TripAction {

    class IamOutAction(val tripId: Long, val textToChat: String) : TripAction() {
        companion object {
            val iamOutCode = "IamOut"
        }
    }
}
