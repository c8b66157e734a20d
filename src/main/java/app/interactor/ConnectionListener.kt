/*
 * Callback that receives a connected or disconnected flag when notified.
 */
package app.interactor

interface ConnectionListener {
    fun onConnectionChanged(isConnected: Boolean)
}
