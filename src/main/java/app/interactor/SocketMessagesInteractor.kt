package app.interactor

/** Hands messages that arrive over the web socket to the handlers attached at the time. */
interface SocketMessagesInteractor {
    fun attach(handler: SocketMessageHandler)
    fun detach(handler: SocketMessageHandler)
    fun register(handler: SocketMessageHandler) = attach(handler)
    fun unregister(handler: SocketMessageHandler) = detach(handler)
    fun dispatch(message: Any): Boolean
}
