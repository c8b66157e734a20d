package app.interactor

interface LogoutInteractor {
    /** Ends the session on the server and forgets the user and their trips on the device. */
    suspend fun logout()
}
