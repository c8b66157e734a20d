package app.update

/** Hears how an in-app update goes: one is available, it has downloaded, or it failed/was cancelled. */
interface UpdateCallback {
    fun onUpdateAvailable()
    fun onUpdateFinished()
    fun onUpdateCanceled(error: Throwable?)
}
