/*
 * Keeps menu badge state in sync between the socket, a local repository and registered listeners.
 * Incoming MenuBadges messages are stored and then passed to listeners, first as the total count
 * and then once per badge type. Socket messages reach this handler only while at least one
 * listener is registered. The first addListener attaches the handler, and the removal that empties
 * the set detaches it. Menu clicks are sent to the socket and also saved locally, and each
 * reconnect resends the stored menu items as one batch.
 */
package app.interactor

import app.model.MenuBadges
import app.model.MenuClick
import app.model.WebSocketMessageContract
import app.repository.MenuStateRepository
import app.repository.SessionStorage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MenuInteractorImpl(
        private val menuStateRepository: MenuStateRepository,
        private val webSocketInteractor: WebSocketInteractor,
        private val socketMessagesInteractor: SocketMessagesInteractor,
        private val authDataRepository: SessionStorage) : MenuInteractor, SocketMessageHandler, ConnectionListener {

    /**
     * Every access goes through synchronized on this set, so adds, removes and notifications never
     * overlap.
     */
    private val listeners = mutableSetOf<MenuListener>()

    init {
        // Registered from the constructor, so a reconnect resends stored items even before any
        // listener exists.
        webSocketInteractor.addConnectionListener(this)
    }

    private fun notifyMenuItem(type: String, count: Int?) {
        synchronized(listeners) { listeners.forEach { listener -> listener.onTypeChanged(type, count) } }
    }

    private fun notifyCount(count: Int?) {
        synchronized(listeners) { listeners.forEach { listener -> listener.onCountChanged(count) } }
    }

    override suspend fun refresh() {
        menuStateRepository.clearAllMenuItemsClicks()
    }

    /**
     * Returns true only for MenuBadges, meaning the message was handled here; any other message
     * returns false.
     */
    override fun handleSocketMessage(message: Any): Boolean {
        return when (message) {
            is MenuBadges -> {
                menuStateRepository.setMenuState(message)
                notifyCount(message.count)
                message.badges.forEach { notifyMenuItem(it.type, it.count) }
                true
            }
            else -> false
        }
    }

    override fun stop() {
        menuStateRepository.clearMenuState()
    }

    override fun getStatus(): MenuBadges? = menuStateRepository.getMenuState()

    override fun removeListener(listener: MenuListener) {
        synchronized(listeners) {
            listeners.remove(listener)
            // Stop receiving socket messages once nobody listens
            if (listeners.isEmpty()) {
                socketMessagesInteractor.detach(this)
            }
        }
    }

    override suspend fun subscribe(type: String) {
        val syncTime = authDataRepository.getLastSyncTime()
        webSocketInteractor.sendContract(
                WebSocketMessageContract.create(
                        "menu_click",
                        "set",
                        MenuClick(
                                menuItem = type,
                                timestamp = syncTime
                        )
                )
        )
        // Stored with the same sync time that was sent, and only after sendContract returns.
        menuStateRepository.saveMenuItemClick(type, syncTime)
    }

    override fun addListener(listener: MenuListener) {
        synchronized(listeners) {
            // Start receiving socket messages with the first listener
            if (listeners.isEmpty()) {
                socketMessagesInteractor.attach(this)
            }
            listeners.add(listener)
        }
    }

    override fun onConnectionChanged(isConnected: Boolean) {
        // Runs on IO in GlobalScope, outside any lifecycle. Failures are only printed, and a
        // disconnect (false) does nothing.
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            if (isConnected) {
                val menuItems = menuStateRepository.getMenuItems()
                webSocketInteractor.sendContract(WebSocketMessageContract.create(
                        "menu_clicks",
                        "set", menuItems))
            }
        }
    }
}
