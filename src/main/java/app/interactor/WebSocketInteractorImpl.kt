/*
 * Holds the current websocket service and connection state, sends outgoing contracts through that
 * service, and hands incoming messages to the attached SocketMessagesInteractor. connect stores
 * the service, and it notifies each connection listener only when the connected flag flips.
 */
package app.interactor

import app.model.PushMessage
import app.model.WebSocketMessageContract
import com.priravik.priravik.api.WebSocketService
import java.util.concurrent.CopyOnWriteArraySet

class WebSocketInteractorImpl : WebSocketInteractor {

    @Volatile
    private var webSocketService: WebSocketService? = null

    @Volatile
    private var connected = false

    @Volatile
    private var socketMessagesInteractor: SocketMessagesInteractor? = null

    private val connectionListeners = CopyOnWriteArraySet<ConnectionListener>()

    override fun handleMessage(message: Any?) {
        // Null messages are dropped, as is any message before attachMessagesInteractor has been
        // called.
        message ?: return
        socketMessagesInteractor?.dispatch(message)
    }

    override fun sendPushMessage(pushMessage: PushMessage) {
        // A push message is dispatched the same way as one that came over the socket.
        handleMessage(pushMessage)
    }

    override fun sendContract(contract: WebSocketMessageContract) {
        // Nothing is sent while no service is set.
        webSocketService?.sendContract(contract)
    }

    override fun connect(webSocketService: WebSocketService?, isConnected: Boolean) {
        this.webSocketService = webSocketService
        // e.g. calling connect(s, true) twice notifies the listeners only once; a listener added
        // later hears only of the next change.
        val changed = connected != isConnected
        connected = isConnected
        if (changed) connectionListeners.forEach { it.onConnectionChanged(isConnected) }
    }

    override fun attachMessagesInteractor(socketMessagesInteractor: SocketMessagesInteractor) {
        this.socketMessagesInteractor = socketMessagesInteractor
    }

    override fun addConnectionListener(listener: ConnectionListener) {
        connectionListeners.add(listener)
    }

    override fun isConnected(): Boolean = connected
}
