package app.interactor

import app.model.PushMessage
import app.model.WebSocketMessageContract
import com.priravik.priravik.api.WebSocketService

interface WebSocketInteractor {
    fun handleMessage(message: Any?)
    fun sendPushMessage(pushMessage: PushMessage)
    /**
     * Thanks to out Any?, contracts with any payload type can be sent, such as a MenuClick or a
     * list of menu items.
     */
    fun sendContract(contract: WebSocketMessageContract<out Any?>)
    fun connect(webSocketService: WebSocketService?, isConnected: Boolean)
    fun attachMessagesInteractor(socketMessagesInteractor: SocketMessagesInteractor)
    /**
     * Registered listeners receive onConnectionChanged.
     */
    fun addConnectionListener(listener: ConnectionListener)
    fun isConnected(): Boolean
}
