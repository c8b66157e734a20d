package app.interactor

import java.util.concurrent.CopyOnWriteArrayList

class SocketMessagesInteractorImpl : SocketMessagesInteractor {

    private val handlers = CopyOnWriteArrayList<SocketMessageHandler>()

    override fun attach(handler: SocketMessageHandler) {
        handlers.addIfAbsent(handler)
    }

    override fun detach(handler: SocketMessageHandler) {
        handlers.remove(handler)
    }

    // The most recently attached handler is asked first, so a started screen sees a message before
    // the services behind it.
    override fun dispatch(message: Any): Boolean =
        handlers.reversed().any { it.handleSocketMessage(message) }
}
