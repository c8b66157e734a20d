/*
 * Keeps one OkHttp WebSocket open to a server whose URL and token come from a ClientLocation, and
 * dispatches incoming JSON messages to the trip, auction, VoIP, menu and dialog interactors.
 * createConnection launches a connect job on a background scope. SocketListener.onOpen marks the
 * link live, registers the service with WebSocketInteractor and fetches trips, while onFailure
 * clears that state and schedules a reconnect back through createConnection. Each parsed message
 * with a guid is answered with a reply before it is dispatched by type and event, and trip writes
 * are chained so they are stored in arrival order. Location updates start or stop with the number
 * of active rides in the latest trip data, and every non-null fix is sent over the socket.
 */
package com.priravik.priravik.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import app.analytics.WebSocketAnalytics
import app.offer.Offer
import app.auction.OfferDelete
import app.remoteconfig.GetLongFromRemoteConfigUseCase
import app.coroutines.prepareContext
import app.debug.DebugFlags
import app.debug.DebugManager
import app.interactor.AuctionInteractor
import app.interactor.TripRepository
import app.interactor.WebSocketInteractor
import app.reflect.TypeCapture
import app.location.EmptyLocationCenterListener
import app.location.LocationCenter
import app.location.LocationCenterJavaWrapper
import app.logging.Logger
import app.model.ArchivedOrder
import app.model.ClientLocation
import app.model.DialogBuilder
import app.model.KeyValue
import app.model.MenuBadges
import app.model.MenuItem2
import app.model.PushMessage
import app.model.ServiceDialog
import app.model.SipSettings
import app.model.WebSocketMessageContract
import logging.NetworkLogger
import app.order.OrderStatus
import com.priravik.priravik.feature.voip.VoIpInteractor
import com.priravik.priravik.struct.CourierTrip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import rides.filter.RideListFilters

class WebSocketService(
    private val context: Context,
    private val webSocketClient: OkHttpClient,
    private val debugManager: DebugManager,
    private val webSocketInteractor: WebSocketInteractor,
    private val tripsInteractor: TripRepository,
    private val auctionInteractor: AuctionInteractor,
    private val locationCenter: LocationCenter,
    private val voIpInteractor: VoIpInteractor,
    private val getLongFromRemoteConfigUseCase: GetLongFromRemoteConfigUseCase,
    private val networkLogger: NetworkLogger,
    private val analytics: WebSocketAnalytics
) {
    companion object {
        /**
         * 1000 is the WebSocket status code for a normal closure, sent when this side ends the
         * connection itself.
         */
        private const val CLOSE_CODE_NORMAL = 1000
    }

    /**
     * Set as soon as newWebSocket is called, before onOpen, so non-null means connecting or open.
     * Listener callbacks compare their own socket to this field to tell the current socket from a
     * replaced one.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Raised on each newWebSocket call and reset to 0 by onOpen and endConnection. Traced from 0,
     * three failed attempts raise it to 1, 2 and 3. The fourth, automatic call then sees 3 > 2 and
     * stops unless force is set.
     */
    @Volatile private var retryCount: Int = 0
    /**
     * True only between onOpen and endConnection or onFailure. While it is false,
     * closeWebSocketConnection and endConnection do nothing, even if a socket is still connecting.
     */
    @Volatile private var connected: Boolean = false
    /**
     * The last params accepted by createConnection. They are reused by the reconnect after a
     * failure and compared with new params to decide whether the current connection must be
     * dropped.
     */
    @Volatile private var connectionParams: ClientLocation? = null
    /**
     * Sent as the CS-Phone header. The reconnect after a failure substitutes an empty string if it
     * was never set.
     */
    @Volatile private var phone: String? = null
    /**
     * The connect attempt in flight. A new createConnection call waits for it to finish instead of
     * running alongside it.
     */
    private var connectJob: Job? = null
    /**
     * The delayed reconnect scheduled by onFailure. It is cancelled by closeWebSocketConnection
     * and replaced on the next failure.
     */
    private var reconnectJob: Job? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and with it later
     * connects and saves.
     */
    private val scope = CoroutineScope(prepareContext(SupervisorJob() + Dispatchers.Default))
    /** The last message's trip save: each save waits for the one before, so the messages' trips are stored in the order they came. */
    @Volatile private var tripSave: Job? = null
    /**
     * Captures the current tail job, then launches a new one that first joins it and becomes the
     * new tail. Each block therefore starts only after every earlier queued block has finished.
     */
    private fun saveInTurn(block: suspend () -> Unit) {
        val previous = tripSave
        tripSave = scope.launch { previous?.join(); block() }
    }
    /**
     * A single instance, so removeListener in stopLocationUpdates detaches the same object that
     * startLocationUpdates added.
     */
    private val locationListener = object : EmptyLocationCenterListener() {
        override fun onLocationUpdated(location: Location?) {
            sendLocation(location)
        }
    }

    /**
     * Does nothing unless the connection is both open and holds a socket. Location updates stop
     * before the socket is closed and cleared. Resetting retryCount lets the next non-forced
     * createConnection try again.
     */
    private fun endConnection() {
        if (!connected || webSocket == null) return
        Logger.instance.withTag("WebSocketService").debug("ws endConnection()")
        stopLocationUpdates()
        webSocket?.close(CLOSE_CODE_NORMAL, "disconnect")
        webSocket = null
        connected = false
        // Mirrors the connect(this, true) call in onOpen, telling the interactor that no service
        // is connected.
        webSocketInteractor.connect(null, false)
        retryCount = 0
    }

    private fun sendLocation(location: Location?) {
        location ?: return
        sendContract(app.model.WebSocketMessageContract.fromLocation(location))
    }

    /**
     * Returns false when there is no socket, when the message is null, or when send throws.
     * Otherwise it returns true. The Boolean that send itself returns is not consulted, so true
     * means only that the call did not throw.
     */
    private fun sendMessage(message: String?): Boolean {
        if (webSocket == null || message == null) return false
        try {
            webSocket?.send(message)
            networkLogger.logSent(message)
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Replies only to contracts that carry a non-empty guid. The reply is built by toReply and
     * serialized the same way as outgoing contracts.
     */
    private fun sendContractBody(contract: app.model.WebSocketMessageContract) {
        val guid = contract.guid
        if (!guid.isNullOrEmpty()) {
            sendMessage(app.model.WebSocketMessageContract.toJson(contract.toReply()))
        }
    }

    private fun startLocationUpdates() {
        // Listeners are attached only when the app holds coarse location permission. Without it,
        // no fixes are delivered and none are sent.
        if (context.packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.packageName) == PackageManager.PERMISSION_GRANTED) {
            with(locationCenter) {
                addListener(locationListener)
                LocationCenterJavaWrapper.start(this, null)
            }
        }
    }

    private fun stopLocationUpdates() {
        // Only the listener is detached here; locationCenter receives no stop call.
        locationCenter.removeListener(locationListener)
    }

    /**
     * Cancelling both jobs before endConnection means no pending connect or delayed reconnect
     * reopens the socket afterwards. The shutdown message and onClosing also close the link
     * through this method.
     */
    fun closeWebSocketConnection() {
        if (connected && webSocket != null) {
            Logger.instance.withTag("WebSocketService").debug("ws closeWebSocketConnection()")
            connectJob?.cancel()
            reconnectJob?.cancel()
            endConnection()
        }
    }

    /**
     * While a connect job is active, the call is re-run with the same arguments when that job
     * completes. Connect attempts therefore run one at a time.
     */
    fun createConnection(connectionParams: ClientLocation?, phone: String, force: Boolean) {
        if (connectJob?.isActive == true) {
            connectJob?.invokeOnCompletion {
                createConnection(connectionParams, phone, force)
            }
        } else {
            connectJob?.cancel()
            connectJob = scope.launch {
                Logger.instance.withTag("WebSocketService").info("createConnection ${connectionParams?.url}")
                // Only a flag value equal to false stops the connect here.
                if (debugManager.getFlag(DebugFlags.WebSocketEnabled) == false) {
                    Logger.instance.withTag("WebSocketService").info("createConnection - disabled in debug menu")
                    return@launch
                }

                // A stored non-blank URL that differs from the new one ends the current connection
                // first. For example, a stored URL A and a new URL B cause the socket to be
                // cleared, so the check below passes. endConnection acts only once the socket is
                // open.
                if (!this@WebSocketService.connectionParams?.url.isNullOrBlank() && this@WebSocketService.connectionParams?.url != connectionParams?.url) {
                    endConnection()
                }
                // Returns while a socket exists, whether connecting or open, or after more than
                // two unanswered attempts, unless force is set.
                if (webSocket != null || (retryCount > 2 && !force)) {
                    Logger.instance.withTag("WebSocketService").info("createConnection - already connected or retries exceeded (retries=%d)", retryCount)
                    return@launch
                }
                // The params are stored before the URL and token check, so params lacking either
                // still replace the old ones.
                this@WebSocketService.connectionParams = connectionParams
                val url = connectionParams?.url
                val token = connectionParams?.token
                if (url.isNullOrBlank() || token.isNullOrBlank()) {
                    return@launch
                }

                Logger.instance.withTag("WebSocketService").info("start websocket connection $url")

                this@WebSocketService.phone = phone
                // The token and phone travel as CS-Token and CS-Phone headers on the upgrade
                // request.
                val request = Request.Builder()
                    .url(url)
                    .addHeader("CS-Token", token)
                    .addHeader("CS-Phone", phone)
                    .build()
                // The socket swap and counter bump happen under the service's monitor. onFailure
                // checks staleness under that lock, and onOpen resets the counter under it.
                synchronized(this@WebSocketService) {
                    webSocket = webSocketClient.newWebSocket(request, SocketListener())
                    retryCount++
                }
            }
        }
    }

    /**
     * The log line is written only when sendMessage reports success.
     */
    fun sendContract(contract: app.model.WebSocketMessageContract) {
        if (sendMessage(app.model.WebSocketMessageContract.toJson(contract))) {
            Logger.instance.withTag("WebSocketService").info("ws -> ${contract.type} ${contract.event} --- ${contract.data}")
        }
    }

    /**
     * A new listener is created for each socket, so callbacks of an older socket can still arrive
     * after the field has been replaced.
     */
    private inner class SocketListener : WebSocketListener() {
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.instance.withTag("WebSocketService").info("ws closed [code = $code reason = $reason]")
            // Every close code, including 1000 for a normal closure, is reported to analytics.
            analytics.onErrorCode(code, reason)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.instance.withTag("WebSocketService").info("ws closing [code = $code reason = $reason]")
            // Reacting to the server's close frame reuses the normal shutdown, which also cancels
            // pending connect and reconnect jobs. A socket already replaced (its close answered
            // late) leaves the current one be.
            if (webSocket === this@WebSocketService.webSocket) closeWebSocketConnection()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.instance.withTag("WebSocketService").info("ws failure. Exception message: %s", t.message ?: "")
            // Failures of a socket that is no longer current are logged above but otherwise
            // ignored. The comparison uses the same lock as the assignment in createConnection.
            if (synchronized(this@WebSocketService) { webSocket !== this@WebSocketService.webSocket }) return
            networkLogger.logFailure(t)
            analytics.onError(t)
            // Clearing the field lets the reconnect pass the "already connected" check in
            // createConnection.
            this@WebSocketService.webSocket = null
            connected = false
            webSocketInteractor.connect(null, false)
            stopLocationUpdates()

            // Cancelling any earlier reconnect keeps at most one pending.
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                // The remote value defaults to 0. Zero or a negative value reconnects without
                // waiting.
                val delayMs = getLongFromRemoteConfigUseCase("webSocketErrorReconnectDelayMs", 0L)
                if (delayMs > 0) {
                    Logger.instance.withTag("WebSocketService").info("delaying reconnection by: %d milliseconds", delayMs)
                    delay(delayMs)
                }
                // The stored params are read when the coroutine runs. force is false, so the
                // retryCount limit ends the loop after the third failed attempt.
                createConnection(connectionParams, phone ?: "", false)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            networkLogger.logReceived(text)
            // Text that does not parse yields null and skips to the analytics call at the end.
            val contract = app.model.WebSocketMessageContract.fromJson(text)
            if (contract != null) {
                analytics.onResult(contract)
                // The reply goes out before dispatch, even when the payload then fails to parse.
                sendContractBody(contract)
                // For type sip the raw text is left out of the log, since its data carries the SIP
                // user, password, server and port.
                Logger.instance.withTag("WebSocketService").info("ws <- ${contract.type} ${contract.event} --- ${if (contract.type == "sip") "" else text}" )
                // false when the payload could not be parsed; such messages are reported without a contract
                val handled: Boolean = when(contract.type) {
                    "SharedIntercityOrder_Changed" -> {
                        // TypeCapture keeps the generic target type available to the parser at
                        // runtime.
                        val courierTrip = contract.parseDataByToken(object : TypeCapture<CourierTrip>() {})
                        if (courierTrip == null) {
                            false
                        } else {
                            saveInTurn {
                                try {
                                    val trips = listOf(courierTrip)
                                    // A single trip is wrapped in a list. Whether it counts as an
                                    // active ride decides whether location updates run.
                                    if (RideListFilters.countActiveRides(trips) > 0) startLocationUpdates() else stopLocationUpdates()
                                    tripsInteractor.saveTrips(trips, true)
                                } catch (e: Throwable) {
                                    Logger.instance.withTag("WebSocketService").info("ws trip save failed: %s", e.message ?: "")
                                }
                            }
                            // Counted as handled at once; the save itself runs later in the queue.
                            true
                        }
                    }
                    "dialog" -> {
                        val push = contract.parseDataAs(PushMessage::class.java)
                        if (push == null) {
                            false
                        } else {
                            webSocketInteractor.sendPushMessage(DialogBuilder.create(push, PushMessage.DialogType.Dialogue))
                            true
                        }
                    }
                    "status" -> {
                        when(contract.event) {
                            "set" -> {
                                // The data holds a list of statuses, and each list is saved as a
                                // whole.
                                val trips = contract.parseDataByToken(object : TypeCapture<List<OrderStatus>>() {})
                                if (trips == null) {
                                    false
                                } else {
                                    saveInTurn {
                                        try {
                                            if (RideListFilters.countActiveRides(trips) > 0) startLocationUpdates() else stopLocationUpdates()
                                            tripsInteractor.saveTrips(trips, true)
                                        } catch (e: Throwable) {
                                            Logger.instance.withTag("WebSocketService").info("ws status save failed: %s", e.message ?: "")
                                        }
                                    }
                                    true
                                }
                            }
                            "delete_one" -> {
                                // A missing payload or an empty key makes the message count as
                                // unhandled.
                                val key = contract.parseDataAs(KeyValue::class.java)?.key
                                if (key.isNullOrEmpty()) {
                                    false
                                } else {
                                    saveInTurn {
                                        try {
                                            // A non-numeric key throws NumberFormatException here,
                                            // and the catch logs it.
                                            tripsInteractor.deleteTrip(key.toLong())
                                        } catch (e: Throwable) {
                                            Logger.instance.withTag("WebSocketService").info("ws trip delete failed: %s", e.message ?: "")
                                        }
                                    }
                                    true
                                }
                            }
                            else -> true
                        }
                    }
                    "offer" -> {
                        when(contract.event) {
                            "add" -> {
                                val offer = contract.parseDataAs(Offer::class.java)
                                if (offer == null) {
                                    false
                                } else {
                                    auctionInteractor.submitOffer(offer)
                                    true
                                }
                            }
                            "del" -> {
                                val offerDelete = contract.parseDataAs(OfferDelete::class.java)
                                if (offerDelete == null) {
                                    false
                                } else {
                                    auctionInteractor.removeOffer(offerDelete.id)
                                    true
                                }
                            }
                            else -> true
                        }
                    }
                    "sip" -> {
                        when(contract.event) {
                            "set" -> {
                                val sip = contract.parseDataAs(SipSettings::class.java)
                                if (sip == null) {
                                    false
                                } else {
                                    voIpInteractor.configure(sip.user, sip.password, sip.server, sip.port)
                                    true
                                }
                            }
                            "remove" -> {
                                voIpInteractor.disconnect()
                                true
                            }
                            else -> true
                        }
                    }
                    "shutdown" -> {
                        // Closing through the public method cancels the pending jobs, so no
                        // reconnect follows a server-requested shutdown.
                        closeWebSocketConnection()
                        true
                    }
                    "ping" -> {
                        // A ping is answered with a ping/set contract with no data.
                        sendContract(app.model.WebSocketMessageContract.create("ping", "set", null))
                        true
                    }
                    "menu_state" -> {
                        // The parse result is passed on even when it is null, and the message
                        // always counts as handled.
                        webSocketInteractor.handleMessage(contract.parseDataAs(MenuBadges::class.java))
                        true
                    }
                    "status_all_v1" -> {
                        // Unlike the other saves, this queued step has no try/catch. The changes
                        // are applied before the trips are saved.
                        val archivedOrder = contract.parseDataByToken(object : TypeCapture<ArchivedOrder>() {})
                        if (archivedOrder == null) {
                            false
                        } else {
                            saveInTurn {
                                if (RideListFilters.countActiveRides(archivedOrder.trips) > 0) startLocationUpdates() else stopLocationUpdates()
                                tripsInteractor.applyChanges(archivedOrder.changes)
                                tripsInteractor.saveTrips(archivedOrder.trips, true)
                            }
                            true
                        }
                    }
                    "browser" -> {
                        val menuItem = contract.parseDataAs(MenuItem2::class.java)
                        if (menuItem == null) {
                            false
                        } else {
                            webSocketInteractor.handleMessage(menuItem)
                            true
                        }
                    }
                    "service_dialog" -> {
                        val serviceDialog = contract.parseDataAs(ServiceDialog::class.java)
                        if (serviceDialog == null) {
                            false
                        } else {
                            webSocketInteractor.handleMessage(serviceDialog)
                            true
                        }
                    }
                    else -> {
                        true
                    }
                }
                // A parsed contract with an unusable payload reaches analytics twice: once with
                // the contract and once with null.
                if (handled) return

            }
            analytics.onResult(null)
        }

        /**
         * The service is set to connected here rather than in createConnection, since a socket
         * only counts as live once the handshake succeeds.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.instance.withTag("WebSocketService").info("ws is open ${response.request.url}")
            networkLogger.logOpen(response)
            analytics.onSuccess()
            connected = true
            // The reconnect job has already called createConnection by this point, so its
            // reference is dropped rather than cancelled.
            reconnectJob = null
            webSocketInteractor.connect(this@WebSocketService, true)
            // Uses the same lock as the increment in createConnection, so a successful open always
            // leaves the counter at 0.
            synchronized(this@WebSocketService) { retryCount = 0 }

            Logger.instance.withTag("WebSocketService").info("Requesting 'api/v1/status'")

            // Trips are fetched on the scope so the listener callback returns without waiting for
            // the request.
            scope.launch {
                tripsInteractor.getTrips(true, true, true)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Logger.instance.withTag("WebSocketService").info("ws received data: $bytes")
            // Binary frames are decoded as UTF-8 and handled exactly like text frames.
            this.onMessage(webSocket, bytes.utf8())
        }
    }
}
