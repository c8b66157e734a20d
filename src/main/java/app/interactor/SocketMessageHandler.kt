package app.interactor

fun interface SocketMessageHandler {
    /** True when the message was handled, so later handlers do not get it. */
    fun handleSocketMessage(message: Any): Boolean
}
