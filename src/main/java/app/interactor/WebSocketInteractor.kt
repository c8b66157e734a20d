package app.interactor

import app.model.PushMessage
import app.model.WebSocketMessageContract
import com.priravik.priravik.api.WebSocketService

interface WebSocketInteractor {
    fun handleMessage(message: Any?)
    fun sendPushMessage(pushMessage: PushMessage)
    /**
     * The contract carries its payload as JSON, so any payload can be sent, such as a MenuClick or a
     * list of menu items.
     */
    fun sendContract(contract: WebSocketMessageContract)
    fun connect(webSocketService: WebSocketService?, isConnected: Boolean)
    fun attachMessagesInteractor(socketMessagesInteractor: SocketMessagesInteractor)
    /**
     * Registered listeners receive onConnectionChanged.
     */
    fun addConnectionListener(listener: ConnectionListener)
    fun isConnected(): Boolean
}
