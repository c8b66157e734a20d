/*
 * Turns each server action into a JSON POST and the reply into a typed result, and reports every
 * outcome to ActionHandlerManager. Most calls go through call or send into execute, which builds
 * the URL from the current host, serializes the non-null parameters, sends the request and hands
 * the reply to readResult. readResult parses the body once into a Gson tree, lets
 * processJsonObject collect the message keys and store the server's captcha flag in
 * SharedPreferences, and then converts the tree to the wanted type. When that stored flag is 1,
 * the reply header asks for a captcha and the result is not usable, a retry loop resends the same
 * request builder with tokens from CaptchaManager. Because the flag is stored while the reply is
 * read, each check sees the value from the reply just read. getTariffCategories and getFavorites
 * run the same flow inline, with loops typed to their own lists.
 */
package com.priravik.priravik.api

import android.content.SharedPreferences
import android.location.Location
import app.address.Address
import app.captcha.CaptchaManager
import app.hosts.HostsRepository
import app.login.LoginResponse
import app.model.AccountMovement
import app.model.AcquiringResponse
import app.model.ActivatePromoCodeResponse
import app.model.ArchivedOrder
import com.priravik.priravik.struct.AuthResponse
import app.model.City
import app.model.CountryInfo
import app.model.DeliveryTimeEntry
import app.model.DriverPosition
import app.model.EmergencyPhone
import app.model.KeyValue
import app.model.MetaHolder
import app.model.Option
import app.model.PhoneFormat
import app.model.Profile
import app.model.ProfileSettings
import app.model.PushMessage
import app.model.RoutePoint
import app.model.JointTripRoutePoint
import app.model.SendCodeType
import app.model.SupportInfo
import app.model.TariffCalculateResponse
import app.model.TariffCategory
import app.model.TariffCategoryDeliveryTimeBody
import app.model.TariffCategoryDeliveryTimeResponse
import app.model.TariffsDeliveryTimeBody
import app.model.Template
import app.model.TicketsResponse
import app.model.BindingSettings
import app.model.Country
import com.priravik.priravik.struct.ResponseStruct
import com.priravik.priravik.struct.CountriesResult
import app.model.TicketMessage
import app.model.TrackOrder
import app.model.User
import app.order.CallInfo
import app.payment.BankCard
import app.payment.PaymentMethod
import bonus.BonusInfo
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.priravik.priravik.exceptions.BadResponseException
import com.priravik.priravik.struct.AddressesResponse
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.CodeCheckResponse
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.JointTripItem
import com.priravik.priravik.struct.OrderPreview
import com.priravik.priravik.struct.OrderPrice
import com.priravik.priravik.struct.PenaltyInfo
import com.priravik.priravik.struct.PlaceResponse
import com.priravik.priravik.struct.IdentityRequirements
import com.priravik.priravik.struct.RouteOffers
import com.priravik.priravik.struct.RouteSearchResult
import com.priravik.priravik.struct.SendMessageResponse
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.struct.TicketMessagesResponse
import com.priravik.priravik.struct.UserCheckResponse
import app.model.CityInfo
import info.DriverInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.lang.reflect.Type
import java.util.Locale
import kaspro.KasproState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import app.model.LocationConfig
import logging.Logger
import model.ActionResult
import model.AddressPoint
import model.CancelReason
import model.LocationInfo
import model.NearbyCar
import model.NewsItem
import model.NotificationItem
import app.model.CodeResponse
import model.StartupInfo
import model.TripLink

/**
 * The client of the server API: every call is a POST of its parameters as a JSON object to
 * <current host>Services/Public.svc/<action>, answered with JSON. A reply asking for a captcha is
 * retried with a token; every outcome is passed to the ActionHandlerManager.
 */
class ApiImpl(
    internal val httpClient: HttpClient,
    internal val preferences: SharedPreferences,
    internal val gsonProvider: dagger.Lazy<Gson>,
    internal val captchaManager: CaptchaManager,
    private val hostsRepository: HostsRepository,
    private val actionHandlerManager: ActionHandlerManager
) : PriravikApi {

    companion object {
        /**
         * Preference key holding the last captcha flag any reply sent. processJsonObject writes
         * it, and isCaptchaRequired and the retry loops read it. The two fetcher classes below
         * read the same key as a literal string, so renaming it means changing those literals too.
         */
        private const val PREFERENCE_CAPTCHA_REQUIRED = "captchaRequired"

        /** JSON flag by which the server switches captcha retries on (1) or off (0). */
        private const val CAPTCHA_REQUIRED_KEY = "CaptchaRequired"

        /**
         * Only these keys are copied from a reply object into the messages map, each as a string.
         * Any other key in the reply is ignored.
         */
        private val RESPONSE_MESSAGE_KEYS = listOf("Success", "Message", "ErrorCode")
    }

    // region request core

    /** Messages, the captcha demand and its flag are taken from every JSON object of a reply. */
    internal fun processJsonObject(json: JsonObject, messages: Map<String, *>, headers: Headers) {
        // Callers in this class pass a MutableMap<String, Any>, and the cast lets values be stored
        // into it. A map that fails the cast simply gets nothing stored, while the captcha flag is
        // still handled.
        @Suppress("UNCHECKED_CAST")
        val collected = messages as? MutableMap<String, Any?>
        // Only primitive values are kept, converted to strings: {"Success":true} stores "true",
        // while an object under "Message" is skipped. When a reply is an array, a later object
        // overwrites an earlier object's value for the same key.
        for (key in RESPONSE_MESSAGE_KEYS) {
            val value = json.get(key)
            if (value != null && value.isJsonPrimitive) collected?.put(key, value.asJsonPrimitive.asString)
        }
        // The flag is read as an int first. A value such as "true" or a JSON boolean fails asInt
        // and falls back to a case-insensitive string test, so "TRUE" gives 1 and "yes" gives 0. A
        // number such as 2 is stored as is, and the checks that compare it with 1 treat it as off.
        json.get(CAPTCHA_REQUIRED_KEY)?.takeIf { it.isJsonPrimitive }?.let { flag ->
            val required = runCatching { flag.asInt }.getOrElse { if (flag.asString.equals("true", true)) 1 else 0 }
            // The flag is stored persistently, so a value sent in one reply governs captcha
            // handling for later calls until another reply sends the key again.
            preferences.edit().putInt(PREFERENCE_CAPTCHA_REQUIRED, required).apply()
        }
        // The header is copied only when present, and it sits beside the JSON message keys in the
        // same map.
        headers["X-Captcha-Required"]?.let { collected?.put("X-Captcha-Required", it) }
    }

    /** The server does not ask for a captcha on this reply. */
    internal fun isCaptchaSkipped(response: HttpResponse): Boolean =
        !response.headers["X-Captcha-Required"].orEmpty().equals("true", ignoreCase = true)

    /** A usable result came back, so no retry is needed whatever the captcha flags say. */
    internal fun isResultCaptchaSkipped(result: Pair<Any?, HttpStatusCode>): Boolean =
        result.first != null && result.second.isSuccess()

    /**
     * A retry is needed only when both signals agree. The header must read "true" in any case, and
     * the stored flag must be 1. A reply without the header never triggers a retry, whatever the
     * flag says.
     */
    private fun isCaptchaRequired(response: HttpResponse): Boolean =
        !isCaptchaSkipped(response) && preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) == 1

    /** Reads and parses a reply; a body that cannot be read or parsed gives a null result. */
    private suspend fun readResult(response: HttpResponse, messages: MutableMap<String, Any>, type: Type): Pair<Any?, HttpStatusCode> {
        // A body that cannot be read becomes empty text. The caller then gets a null result paired
        // with the real status instead of an exception.
        val body = try {
            response.bodyAsText()
        } catch (ignored: Throwable) {
            ""
        }
        // data stays null for a blank body, so an empty 200 reply yields (null, 200) and the
        // caller decides whether null is acceptable.
        var data: Any? = null
        if (body.isNotBlank()) {
            try {
                // The body is parsed once into a tree so the message keys can be collected before
                // conversion. The elvis keeps root non-null even when parsing yields null.
                val root = gsonProvider.get().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                // Only an object, or the objects inside an array, are scanned. Primitive roots
                // such as a bare string carry no message keys.
                when {
                    root.isJsonObject -> processJsonObject(root.asJsonObject, messages, response.headers)
                    root.isJsonArray -> root.asJsonArray.forEach {
                        if (it.isJsonObject) processJsonObject(it.asJsonObject, messages, response.headers)
                    }
                }
                // The same tree is converted to the requested type. Any conversion error,
                // including a type mismatch such as an object where a list is expected, lands in
                // the catch below.
                data = gsonProvider.get().fromJson<Any?>(root, type)
            } catch (e: Throwable) {
                // A plain-text reply stands for itself where a string is expected.
                data = if (type == String::class.java) body.trim() else null
                if (data == null) Logger.error(e)
            }
        }
        // Status is returned alongside the data, so callers can tell a failed HTTP status from an
        // unparsable 2xx body.
        return data to response.status
    }

    // Repeats the request with a fresh captcha token for as long as the server keeps asking for one
    private suspend fun processCaptchaResponseAny(scope: CoroutineScope, url: String, content: HttpResponse, description: HttpRequestBuilder, messages: MutableMap<String, Any>, type: Type): Pair<Any?, HttpStatusCode>? {
        // If the scope is cancelled the loop ends with null, and execute then keeps the result of
        // the first reply.
        while (scope.isActive) {
            val captchaToken = captchaManager.getToken()
            // Without a token the captcha cannot be answered. The exception carries the status of
            // the first reply, not of any retry.
            if (captchaToken.isNullOrBlank()) {
                throw BadResponseException(url, content.status)
            }
            // The token is set on the same builder, so the resend carries the same URL and body.
            // The header stays on the builder and each pass replaces it with the new token.
            description.headers["X-Captcha-Token"] = captchaToken
            val resp = HttpStatement(description, httpClient).execute()
            // Retries reuse the messages map, so keys from a later reply overwrite those from the
            // first one.
            val rs = readResult(resp, messages, type)
            // The loop stops when the header no longer asks for a captcha, when this very reply
            // turned the stored flag off (readResult has just written it), or when the result is
            // non-null with a 2xx status.
            if (isCaptchaSkipped(resp) || preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) != 1 || isResultCaptchaSkipped(rs)) {
                return rs
            }
            // Here the reply still asks for a captcha through its header, so the loop fetches
            // another token and resends.
            if (resp.headers["X-Captcha-Required"].orEmpty().lowercase(Locale.ROOT) == "true") {
                continue
            }
            return rs
        }
        return null
    }

    /** The action's URL on the current host; without a host the call cannot be made. */
    private suspend fun apiUrl(action: ActionType): String =
        (hostsRepository.getCurrentHost() ?: throw IllegalStateException("No API host")) + action.action

    /**
     * Every action is a POST whose body is the parameters as one JSON object. Null values are
     * removed first, so mapOf("id" to null) sends {} rather than {"id":null}.
     */
    private fun requestBuilder(url: String, params: Map<String, Any?>): HttpRequestBuilder = HttpRequestBuilder().apply {
        url(url)
        method = HttpMethod.Post
        setBody(TextContent(gsonProvider.get().toJson(params.filterValues { it != null }), ContentType.Application.Json))
    }

    /**
     * This flattens parameters for ActionHandlerManager. Strings are kept as they are, and other
     * values become their JSON text, so 5L becomes "5" and listOf(1, 2) becomes "[1,2]". Nulls are
     * dropped, as in the request body.
     */
    private fun stringParams(params: Map<String, Any?>): Map<String, String> =
        params.filterValues { it != null }.mapValues { (_, value) -> value as? String ?: gsonProvider.get().toJson(value) }

    /**
     * Sends one action and returns its parsed reply. A non-2xx status, or a reply that cannot be
     * read as the expected type when one is needed, throws BadResponseException.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T> execute(action: ActionType, params: Map<String, Any?>, type: Type, resultRequired: Boolean = true): T {
        // The URL is resolved before the try. A missing host therefore throws
        // IllegalStateException straight to the caller, nothing is sent, and nothing is reported
        // to actionHandlerManager.
        val url = apiUrl(action)
        val builder = requestBuilder(url, params)
        // This map collects Success, Message, ErrorCode and the captcha header from the reply and
        // from any captcha retries.
        val messages = mutableMapOf<String, Any>()
        try {
            val response = HttpStatement(builder, httpClient).execute()
            // readResult must run before isCaptchaRequired, because it stores the flag from this
            // reply and the check reads that flag.
            var result = readResult(response, messages, type)
            if (isCaptchaRequired(response) && !isResultCaptchaSkipped(result)) {
                // coroutineScope supplies the scope whose isActive the loop polls. A null from the
                // loop, which means cancellation, leaves the first result in place.
                result = coroutineScope { processCaptchaResponseAny(this, url, response, builder, messages, type) } ?: result
            }
            val (data, status) = result
            // The outcome is reported before the status checks, so failing replies are reported
            // too, with their status code and whatever was parsed.
            actionHandlerManager.notify(action, stringParams(params), status.value, data, null)
            // Any non-2xx status throws. A 2xx with a null result throws only when a result is
            // required, so a 200 with an empty body passes for send but throws for call.
            if (!status.isSuccess() || (resultRequired && data == null)) {
                throw BadResponseException(url, status)
            }
            // This cast is unchecked. The runtime class comes from the Gson conversion to type, so
            // T and type must describe the same type.
            return data as T
        } catch (e: BadResponseException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Network and other failures are reported with the exception and no status, then
            // rethrown unchanged.
            actionHandlerManager.notify(action, stringParams(params), null, null, e)
            throw e
        }
    }

    /**
     * The reified T gives the full generic type, so List<City> is parsed into City objects rather
     * than generic maps. A result is always required.
     */
    private suspend inline fun <reified T> call(action: ActionType, params: Map<String, Any?> = emptyMap()): T =
        execute(action, params, object : TypeToken<T>() {}.type)

    /**
     * The reply is parsed as a bare JsonElement and a null result is allowed, so any 2xx reply
     * succeeds, even an empty one, and its content is discarded.
     */
    private suspend fun send(action: ActionType, params: Map<String, Any?> = emptyMap()) {
        execute<Any?>(action, params, JsonElement::class.java, resultRequired = false)
    }

    /**
     * The order's extras go in first and the pairs given here after them. A later key replaces an
     * earlier one, so "orderId" to 7 overrides an orderId inside the extras. A null pair is
     * skipped and leaves the order's own value in place. A null order gives only the pairs.
     */
    private fun orderParams(order: MetaHolder?, vararg extra: Pair<String, Any?>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().apply {
            order?.extras?.let { putAll(it) }
            extra.forEach { (key, value) -> if (value != null) put(key, value) }
        }

    /** A request body object sent as the call's parameters, under its serialized names. */
    private fun bodyParams(body: Any): Map<String, Any?> {
        // The object is serialized and parsed back, so the keys follow its Gson field names.
        val gson = gsonProvider.get()
        val map: Map<String, Any?>? = gson.fromJson(gson.toJson(body), object : TypeToken<Map<String, Any?>>() {}.type)
        // A null from parsing, such as a body object that serializes to null, becomes an empty
        // map, so the call is sent with {}.
        return map ?: emptyMap()
    }

    /**
     * Unlike orderParams, pairs are put even when null, so a null value here replaces the user's
     * own entry for that key. requestBuilder then drops the key from the body.
     */
    private fun userParams(user: User?, vararg extra: Pair<String, Any?>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().apply {
            user?.toRequestParams()?.let { putAll(it) }
            extra.forEach { (key, value) -> put(key, value) }
        }

    // endregion

    // region PriravikApi

    override suspend fun checkUser(user: User?): UserCheckResponse =
        call(ActionType.CHECK_USER, userParams(user))

    /**
     * Trip ids are sent under the key "orderId" throughout this class.
     */
    override suspend fun acceptOffer(tripId: Long, offerId: String): SuccessMessageResponse =
        call(ActionType.ACCEPT_OFFER, mapOf("orderId" to tripId, "offerId" to offerId))

    override suspend fun logout(): SuccessMessageResponse = call(ActionType.LOGOUT)

    /**
     * A null id is dropped from the body, so the request is sent as {}.
     */
    override suspend fun getPenalty(id: Long?): PenaltyInfo = call(ActionType.GET_PENALTY, mapOf("orderId" to id))

    override suspend fun addFavorite(favorite: MetaHolder): SuccessMessageResponse =
        call(ActionType.ADD_FAVORITE, orderParams(favorite))

    override suspend fun rateTicket(ticketId: Long, baseId: Int, rating: String): SuccessMessageResponse =
        call(ActionType.RATE_TICKET, mapOf("idBase" to baseId, "id" to ticketId, "Rating" to rating))

    override suspend fun payWithBinding(accountId: Int, bindingId: Long): AcquiringResponse =
        call(ActionType.PAY_WITH_BINDING, mapOf("accountId" to accountId, "bindingId" to bindingId))

    /**
     * A null id or code is omitted from the request rather than sent as JSON null.
     */
    override suspend fun checkCode(id: Long?, code: String?): CodeCheckResponse =
        call(ActionType.CHECK_CODE, mapOf("id" to id, "code" to code))

    /**
     * Because the result type is String, readResult also accepts a plain-text body here and
     * returns it trimmed.
     */
    override suspend fun getActionUrl(action: String): String = call(ActionType.GET_ACTION_URL, mapOf("action" to action))

    override suspend fun createProfile(name: String?, surname: String?): KasproState =
        call(ActionType.CREATE_PROFILE, mapOf("name" to name, "surname" to surname))

    override suspend fun getNearestAddress(latitude: Double?, longitude: Double?): AddressPoint =
        call(ActionType.GET_NEAREST_ADDRESS, mapOf("lat" to latitude, "lon" to longitude))

    override suspend fun confirmCode(id: Long?, code: String?): SuccessMessageResponse =
        call(ActionType.CONFIRM_CODE, mapOf("id" to id, "code" to code))

    override suspend fun getJointTrip(id: Long?): JointTripItem = call(ActionType.GET_JOINT_TRIP, mapOf("id" to id))

    override suspend fun estimateOrder(order: MetaHolder): OrderPrice = call(ActionType.ESTIMATE_ORDER, orderParams(order))

    override suspend fun bookSeats(id: Long?, reservedSeats: Int?): SuccessMessageResponse =
        call(ActionType.BOOK_SEATS, mapOf("id" to id, "reservedSeats" to reservedSeats))

    /**
     * The route points are nested objects, serialized by Gson inside the body. Any null argument
     * is left out.
     */
    override suspend fun searchRoute(from: JointTripRoutePoint?, to: JointTripRoutePoint?, date: String?, cacheGuid: String?): RouteSearchResult =
        call(ActionType.SEARCH_ROUTE, mapOf("from" to from, "to" to to, "date" to date, "cacheGuid" to cacheGuid))

    override suspend fun getProfile(): Profile = call(ActionType.GET_PROFILE)

    /**
     * The set of keys is sent as a JSON array. A null set leaves the "keys" field out entirely.
     */
    override suspend fun sendTripFeedback(tripId: Long, like: Boolean, keys: Set<String>?, comment: String?): SuccessMessageResponse =
        call(ActionType.SEND_TRIP_FEEDBACK, mapOf("orderId" to tripId, "like" to like, "keys" to keys?.toList(), "comment" to comment))

    override suspend fun cancelTrip(tripId: Long, statusCode: String?, reason: CancelReason?): SuccessMessageResponse =
        call(ActionType.CANCEL_TRIP, mapOf("orderId" to tripId, "status" to statusCode, "reason" to reason))

    override suspend fun getUserInfo(): KasproState = call(ActionType.GET_USER_INFO)

    override suspend fun getLocationInfo(placeId: Int?, latitude: Double?, longitude: Double?): LocationInfo =
        call(ActionType.GET_LOCATION_INFO, mapOf("placeId" to placeId, "lat" to latitude, "lon" to longitude))

    override suspend fun getTripLink(tripId: Long): TripLink = call(ActionType.GET_TRIP_LINK, mapOf("orderId" to tripId))

    /**
     * This goes through send, so only the status matters and any reply body is ignored.
     */
    override suspend fun sendTripEvent(tripId: Long, type: String) {
        send(ActionType.SEND_TRIP_EVENT, mapOf("orderId" to tripId, "type" to type))
    }

    /**
     * The push payload map is sent unchanged as the request body.
     */
    override suspend fun parsePushMessage(params: Map<String, Any>): PushMessage =
        call(ActionType.PARSE_PUSH_MESSAGE, params)

    /**
     * A null tripId adds nothing, so any orderId already in the order's extras is sent instead.
     */
    override suspend fun previewOrder(tripId: Long?, order: MetaHolder): OrderPreview =
        call(ActionType.PREVIEW_ORDER, orderParams(order, "orderId" to tripId))

    override suspend fun getAcquiringInfo(accountId: Int): AcquiringResponse =
        call(ActionType.GET_ACQUIRING_INFO, mapOf("accountId" to accountId))

    override suspend fun getNotifications(): List<NotificationItem> = call(ActionType.GET_NOTIFICATIONS)

    override suspend fun saveEmergencyPhone(emergencyPhone: EmergencyPhone): SuccessMessageResponse =
        call(ActionType.SAVE_EMERGENCY_PHONE, mapOf("phone" to emergencyPhone))

    override suspend fun activatePromoCode(code: String): ActivatePromoCodeResponse =
        call(ActionType.ACTIVATE_PROMO_CODE, mapOf("code" to code))

    /**
     * Coordinates are taken from the Location. A null tariffId is omitted.
     */
    override suspend fun getNearbyCars(point: Location, tariffId: Int?): List<NearbyCar> =
        call(ActionType.GET_NEARBY_CARS, mapOf("lat" to point.latitude, "lon" to point.longitude, "tariffId" to tariffId))

    override suspend fun submitConfirmationCode(confirmationCode: String): SuccessMessageResponse =
        call(ActionType.SUBMIT_CONFIRMATION_CODE, mapOf("code" to confirmationCode))

    override suspend fun getDriverPosition(tripId: Long?): DriverPosition =
        call(ActionType.GET_DRIVER_POSITION, mapOf("orderId" to tripId))

    override suspend fun getOrderDetails(tripId: Long): TrackOrder = call(ActionType.GET_ORDER_DETAILS, mapOf("orderId" to tripId))

    override suspend fun getOrdersArchive(archiveOrderDate: Long?): ArchivedOrder =
        call(ActionType.GET_ORDERS_ARCHIVE, mapOf("date" to archiveOrderDate))

    override suspend fun deleteBinding(accountId: Int, bindingId: Long?): SuccessMessageResponse =
        call(ActionType.DELETE_BINDING, mapOf("accountId" to accountId, "bindingId" to bindingId))

    override suspend fun getBonusInfo(): BonusInfo = call(ActionType.GET_BONUS_INFO)

    override suspend fun deleteOrder(id: Long?): SuccessMessageResponse = call(ActionType.DELETE_ORDER, mapOf("orderId" to id))

    override suspend fun getCityInfo(): CityInfo = call(ActionType.GET_CITY_INFO)

    override suspend fun topUp(sum: String, guid: String): AcquiringResponse =
        call(ActionType.TOP_UP, mapOf("sum" to sum, "guid" to guid))

    override suspend fun getTopUpMethods(): app.model.KasproTopUpMethodsList = call(ActionType.GET_TOP_UP_METHODS)

    override suspend fun getHouses(addressId: Int?, streetId: Int?, house: String?): List<String> =
        call(ActionType.GET_HOUSES, mapOf("addressId" to addressId, "streetId" to streetId, "house" to house))

    override suspend fun updateTrip(tripId: Long, order: MetaHolder): SuccessMessageResponse =
        call(ActionType.UPDATE_TRIP, orderParams(order, "orderId" to tripId))

    override suspend fun deleteFavorite(id: Int): SuccessMessageResponse = call(ActionType.DELETE_FAVORITE, mapOf("id" to id))

    override suspend fun getBankCards(accountId: Int): List<BankCard> = call(ActionType.GET_BANK_CARDS, mapOf("accountId" to accountId))

    /**
     * Fire-and-forget through send: every argument may be null and is then left out, and the reply
     * content is ignored.
     */
    override suspend fun sendPushToken(token: String?, advertId: String?, appsFlyerUserId: String?, reason: String?, message: String?) {
        send(
            ActionType.SEND_PUSH_TOKEN,
            mapOf("token" to token, "advertId" to advertId, "appsFlyerUserId" to appsFlyerUserId, "reason" to reason, "message" to message)
        )
    }

    /**
     * The Kotlin name differs from the wire name here: distanceToClosestObject is sent under the
     * key "distance".
     */
    override suspend fun getAddressByLocation(
        lat: Double, lon: Double, pointIndex: Int, osmId: Long?, dbId: Long?, type: String?, street: String?, house: String?,
        distanceToClosestObject: Int?, tariffIds: String?, poiCategory: String?, orderGuid: String?
    ): AddressesResponse = call(
        ActionType.GET_ADDRESS_BY_LOCATION,
        mapOf(
            "lat" to lat, "lon" to lon, "pointIndex" to pointIndex, "osmId" to osmId, "dbId" to dbId, "type" to type,
            "street" to street, "house" to house, "distance" to distanceToClosestObject, "tariffIds" to tariffIds,
            "poiCategory" to poiCategory, "orderGuid" to orderGuid
        )
    )

    /**
     * Only the success flag of the reply is returned. A non-2xx status or an unparsable body
     * throws instead of returning false.
     */
    override suspend fun sendInstallReferrer(
        installReferrer: String, installBeginTimestamp: Long, referrerClickTimestamp: Long,
        referrerResponseCode: Int, advertId: String?, appsFlyerUserId: String?
    ): Boolean = call<SuccessMessageResponse>(
        ActionType.SEND_INSTALL_REFERRER,
        mapOf(
            "installReferrer" to installReferrer, "installBeginTimestamp" to installBeginTimestamp,
            "referrerClickTimestamp" to referrerClickTimestamp, "referrerResponseCode" to referrerResponseCode,
            "advertId" to advertId, "appsFlyerUserId" to appsFlyerUserId
        )
    ).success

    override suspend fun searchAddress(
        pointIndex: Int, query: String?, placeId: Int?, voiceSearch: Boolean, tariffIds: String?, poiCategory: String?, orderGuid: String?
    ): List<AddressPoint> = call(
        ActionType.SEARCH_ADDRESS,
        mapOf(
            "pointIndex" to pointIndex, "query" to query, "placeId" to placeId, "voiceSearch" to voiceSearch,
            "tariffIds" to tariffIds, "poiCategory" to poiCategory, "orderGuid" to orderGuid
        )
    )

    override suspend fun updateOrderOption(id: Long?, type: String?, value: Int?): SuccessMessageResponse =
        call(ActionType.UPDATE_ORDER_OPTION, mapOf("orderId" to id, "type" to type, "value" to value))

    /**
     * The whole Profile is serialized under "profile". forceRequiredFields is sent as "force".
     */
    override suspend fun updateProfile(profileUserData: Profile, forceRequiredFields: Boolean): SuccessMessageResponse =
        call(ActionType.UPDATE_PROFILE, mapOf("profile" to profileUserData, "force" to forceRequiredFields))

    override suspend fun calculateOrder(order: MetaHolder): OrderPrice = call(ActionType.CALCULATE_ORDER, orderParams(order))

    override suspend fun getDeliveryAdditionalsSearchForTariffCategory(
        placeId: Int?, tariffCategory: Long?, point: Address?
    ): TariffCategoryDeliveryTimeResponse {
        // The body object's serialized field names become the request keys through bodyParams.
        val body = TariffCategoryDeliveryTimeBody(placeId, tariffCategory, point)
        return call(ActionType.GET_DELIVERY_ADDITIONALS_SEARCH_FOR_TARIFF_CATEGORY, bodyParams(body))
    }

    override suspend fun getTicketMessages(ticketId: Long): TicketMessagesResponse =
        call(ActionType.GET_TICKET_MESSAGES, mapOf("id" to ticketId))

    override suspend fun getCities(): List<City> = call(ActionType.GET_CITIES)

    /**
     * lastError is sent as its message, or its class name when the message is null. A null
     * lastError omits the field.
     */
    override suspend fun hello(account: User, reason: String?, lastError: Exception?): LoginResponse {
        val response: LoginResponse = call(
            ActionType.HELLO,
            userParams(account, "reason" to reason, "lastError" to lastError?.let { it.message ?: it.javaClass.simpleName })
        )
        // The time of receipt is stamped on the response using elapsedRealtime, a clock counted
        // from boot that is unaffected by changes to the wall-clock time.
        response.setHelloReceiveTime(android.os.SystemClock.elapsedRealtime())
        return response
    }

    override suspend fun logCall(tripId: Long, contactType: String, callType: String): SuccessMessageResponse =
        call(ActionType.LOG_CALL, mapOf("orderId" to tripId, "contactType" to contactType, "callType" to callType))

    override suspend fun getCancelReasons(): List<CancelReason> = call(ActionType.GET_CANCEL_REASONS)

    override suspend fun declineOffer(tripId: Long, offerId: String): SuccessMessageResponse =
        call(ActionType.DECLINE_OFFER, mapOf("orderId" to tripId, "offerId" to offerId))

    /**
     * The user's own request parameters come first. authType, token and code are added after them
     * and replace any matching keys.
     */
    override suspend fun authorize(user: User?, authType: String?, token: String?, code: String?): AuthResponse =
        call(ActionType.AUTHORIZE, userParams(user, "authType" to authType, "token" to token, "code" to code))

    override suspend fun getPhoneFormat(locale: String?, prefix: String?, code: String?): PhoneFormat =
        call(ActionType.GET_PHONE_FORMAT, mapOf("locale" to locale, "prefix" to prefix, "code" to code))

    override suspend fun sendTripMessage(tripId: Long, text: String): SuccessMessageResponse =
        call(ActionType.SEND_TRIP_MESSAGE, mapOf("orderId" to tripId, "text" to text))

    override suspend fun getTripMessages(tripId: Long): chat.ChatInfo =
        call(ActionType.GET_TRIP_MESSAGES, mapOf("orderId" to tripId))

    override suspend fun getCountryInfo(): CountryInfo = call(ActionType.GET_COUNTRY_INFO)

    /**
     * This shares its action with getCountryList below. The same reply is parsed into a different
     * element type.
     */
    override suspend fun getCountriesInfo(): List<CountryInfo> = call(ActionType.GET_COUNTRIES)

    override suspend fun getCountryList(): List<app.model.Country2> = call(ActionType.GET_COUNTRIES)

    override suspend fun repeatSearch(tripId: Long): SuccessMessageResponse = call(ActionType.REPEAT_SEARCH, mapOf("orderId" to tripId))

    override suspend fun getLocationConfig(): LocationConfig = call(ActionType.GET_LOCATION_CONFIG)

    override suspend fun getNews(): List<NewsItem> = call(ActionType.GET_NEWS)

    /**
     * This repeats the execute flow inline, with its own retry loop typed to List<TariffCategory>.
     * There is no catch here, so network errors propagate without being reported.
     */
    override suspend fun getTariffCategories(): List<TariffCategory> {
        val url = apiUrl(ActionType.GET_TARIFF_CATEGORIES)
        val builder = requestBuilder(url, emptyMap())
        val messages = mutableMapOf<String, Any>()
        val response = HttpStatement(builder, httpClient).execute()
        // A concrete TypeToken subclass supplies the full List<TariffCategory> type to Gson.
        val type = ApiItemListTypeToken().type
        var result = readResult(response, messages, type)
        if (isCaptchaRequired(response) && !isResultCaptchaSkipped(result)) {
            // The loop is entered only when the server asks for a captcha and the first result is
            // unusable. A null from the loop keeps the first result.
            result = coroutineScope { processCaptchaResponseList(this, url, response, builder, messages) } ?: result
        }
        // The call is reported with empty parameters, and it is reported before the status and
        // type checks.
        actionHandlerManager.notify(ActionType.GET_TARIFF_CATEGORIES, emptyMap(), result.second.value, result.first, null)
        // A result that is not a list, or a non-2xx status, throws. An empty list with a 2xx
        // status is returned as it is.
        @Suppress("UNCHECKED_CAST")
        return (result.first as? List<TariffCategory>)?.takeIf { result.second.isSuccess() }
            ?: throw BadResponseException(url, result.second)
    }

    override suspend fun confirmArrival(tripId: Long): SuccessMessageResponse = call(ActionType.CONFIRM_ARRIVAL, mapOf("orderId" to tripId))

    override suspend fun confirmPhone(code: String?): SuccessMessageResponse = call(ActionType.CONFIRM_PHONE, mapOf("code" to code))

    override suspend fun getTariffInfoUrl(tariffClass: Int, carrierId: Int): String =
        call(ActionType.GET_TARIFF_INFO_URL, mapOf("tariffClass" to tariffClass, "carrierId" to carrierId))

    override suspend fun getNoncash(tripId: Long): List<KeyValue> = call(ActionType.GET_NONCASH, mapOf("orderId" to tripId))

    /**
     * The selected tariff ids are sent as a JSON array under "tariffs".
     */
    override suspend fun getTripOffers(tripId: Long?, selectedTariffs: List<Int>): List<PaymentMethod> =
        call(ActionType.GET_TRIP_OFFERS, mapOf("orderId" to tripId, "tariffs" to selectedTariffs))

    override suspend fun getStartupInfo(): StartupInfo = call(ActionType.GET_STARTUP_INFO)

    override suspend fun editOrder(tripId: Long, order: MetaHolder): SuccessMessageResponse =
        call(ActionType.EDIT_ORDER, orderParams(order, "orderId" to tripId))

    override suspend fun getDriverInfo(): DriverInfo = call(ActionType.GET_DRIVER_INFO)

    /**
     * The caller picks the action, so the same order parameters can be sent to different create
     * endpoints.
     */
    override suspend fun createOrder(action: ActionType, orderParams: MetaHolder): List<ActionResult> =
        call(action, orderParams(orderParams))

    override suspend fun getRouteOffers(from: JointTripRoutePoint?, to: JointTripRoutePoint?, date: String?, cacheGuid: String?): RouteOffers =
        call(ActionType.GET_ROUTE_OFFERS, mapOf("from" to from, "to" to to, "date" to date, "cacheGuid" to cacheGuid))

    override suspend fun setTripServices(tripId: Long, services: List<Option>?): SuccessMessageResponse =
        call(ActionType.SET_TRIP_SERVICES, mapOf("orderId" to tripId, "services" to services))

    override suspend fun getSupportInfo(): SupportInfo = call(ActionType.GET_SUPPORT_INFO)

    override suspend fun sendReceipt(tripId: Long, email: String): EmailResponse =
        call(ActionType.SEND_RECEIPT, mapOf("orderId" to tripId, "email" to email))

    override suspend fun markNotificationsRead(ids: List<Long>): SuccessMessageResponse =
        call(ActionType.MARK_NOTIFICATIONS_READ, mapOf("ids" to ids))

    override suspend fun deleteAccount(): SuccessMessageResponse = call(ActionType.DELETE_ACCOUNT)

    override suspend fun createCall(tripId: Long, sipActive: Boolean, place: String?): CallInfo =
        call(ActionType.CREATE_CALL, mapOf("orderId" to tripId, "sipActive" to sipActive, "place" to place))

    override suspend fun getSettings(): ProfileSettings = call(ActionType.SETTINGS)

    /**
     * The code type is sent by its type string. A Firebase error is sent as its message, or its
     * class name when the message is null.
     */
    override suspend fun requestConfirmationCode(
        user: User?, phone: String, type: SendCodeType?, isDefault: Boolean, lastFirebaseError: Throwable?
    ): CodeResponse = call(
        ActionType.REQUEST_CONFIRMATION_CODE,
        userParams(
            user, "phone" to phone, "type" to type?.type, "isDefault" to isDefault,
            "lastError" to lastFirebaseError?.let { it.message ?: it.javaClass.simpleName }
        )
    )

    /**
     * The orderId pair goes after the order's extras, so a non-null tripId overrides any orderId
     * inside them.
     */
    override suspend fun calculate(tripId: Long?, order: MetaHolder): CalculateResponse =
        call(ActionType.CALCULATE, orderParams(order, "orderId" to tripId))

    override suspend fun getCommentTemplates(): List<String> = call(ActionType.GET_COMMENT_TEMPLATES)

    override suspend fun getMarkerColors(): List<String> = call(ActionType.GET_MARKER_COLORS)

    override suspend fun requestDriverCall(tripId: Long): SuccessMessageResponse =
        call(ActionType.REQUEST_DRIVER_CALL, mapOf("orderId" to tripId))

    override suspend fun addContact(name: String, phone: String): SuccessMessageResponse =
        call(ActionType.ADD_CONTACT, mapOf("name" to name, "phone" to phone))

    override suspend fun sendMessage(message: TicketMessage): SendMessageResponse =
        call(ActionType.SEND_MESSAGE, mapOf("message" to message))

    override suspend fun requestCallback(): SuccessMessageResponse = call(ActionType.REQUEST_CALLBACK)

    override suspend fun getAccountMovements(accountId: Int): List<AccountMovement> =
        call(ActionType.GET_ACCOUNT_MOVEMENTS, mapOf("accountId" to accountId))

    override suspend fun getFavorites(favoriteId: Int?): List<Template> {
        // The params map is kept in a local so the same map is both sent and reported.
        val params = mapOf<String, Any?>("id" to favoriteId)
        val url = apiUrl(ActionType.GET_FAVORITES)
        val builder = requestBuilder(url, params)
        val messages = mutableMapOf<String, Any>()
        val response = HttpStatement(builder, httpClient).execute()
        // The first reply is read as List<Template>. A parse failure gives a null result with the
        // real status.
        var result = readResult(response, messages, object : TypeToken<List<Template>>() {}.type)
        if (isCaptchaRequired(response) && !isResultCaptchaSkipped(result)) {
            // The captcha loop used here re-reads each retry as List<Template>.
            result = coroutineScope { processCaptchaResponse(this, url, response, builder, messages) } ?: result
        }
        // Reported before the checks, so failures reach actionHandlerManager too.
        actionHandlerManager.notify(ActionType.GET_FAVORITES, stringParams(params), result.second.value, result.first, null)
        // A null result or a non-2xx status throws BadResponseException carrying the URL and
        // status.
        @Suppress("UNCHECKED_CAST")
        return (result.first as? List<Template>)?.takeIf { result.second.isSuccess() }
            ?: throw BadResponseException(url, result.second)
    }

    override suspend fun updateFavorite(favoriteId: Long, targetFavoriteId: Long): SuccessMessageResponse =
        call(ActionType.UPDATE_FAVORITE, mapOf("id" to favoriteId, "targetId" to targetFavoriteId))

    override suspend fun loadAccount(): KasproState = call(ActionType.LOAD_ACCOUNT)

    override suspend fun getPlace(place: PlaceResponse.Place): PlaceResponse = call(ActionType.GET_PLACE, mapOf("place" to place))

    override suspend fun selectPlace(place: IdentityRequirements.PlaceRequest): IdentityRequirements? =
        call(ActionType.GET_PLACE, mapOf("place" to place.place))

    override suspend fun getDeliveryTimes(placeId: Int?, tariffIds: List<Int>?, point: Address?): List<DeliveryTimeEntry> {
        val body = TariffsDeliveryTimeBody(placeId, tariffIds, point)
        // execute is called directly with a TypeToken subclass for List<DeliveryTimeEntry>, so T
        // is inferred from the return type.
        return execute(ActionType.GET_DELIVERY_TIMES, bodyParams(body), DetailListTypeToken().type)
    }

    override suspend fun updateIdentity(cpf: String, dateBirth: String): SuccessMessageResponse =
        call(ActionType.UPDATE_IDENTITY, mapOf("cpf" to cpf, "dateBirth" to dateBirth))

    override suspend fun completeTrip(tripId: Long): SuccessMessageResponse = call(ActionType.COMPLETE_TRIP, mapOf("orderId" to tripId))

    override suspend fun changePrice(tripId: Long, price: Double): SuccessMessageResponse =
        call(ActionType.CHANGE_PRICE, mapOf("orderId" to tripId, "price" to price))

    /**
     * The push is identified by its messageId, or by its id when messageId is null.
     */
    override suspend fun sendPushAction(pushMessage: PushMessage, status: String?, buttonType: String?): SuccessMessageResponse =
        call(
            ActionType.SEND_PUSH_ACTION,
            mapOf("messageId" to (pushMessage.messageId ?: pushMessage.id), "status" to status, "buttonType" to buttonType)
        )

    /** The sign-in options for a phone (how a code can be sent), asked before the code is requested. */
    override suspend fun getProfile(user: User?): CountriesResult = call(ActionType.CHECK_USER, userParams(user))

    /** Drops what the server keeps of the client's wallet sign-up, before a new one starts. */
    override suspend fun clearCache(): SuccessMessageResponse = call(ActionType.CLEAR_CACHE)

    override suspend fun getTripSummary(tripId: Long?): TicketsResponse = call(ActionType.GET_TICKETS, mapOf("orderId" to tripId))

    /**
     * The caller's raw parameter map is sent unchanged to CREATE_ORDER.
     */
    override suspend fun submitParams(params: Map<String, Any>): List<ActionResult> = call(ActionType.CREATE_ORDER, params)

    /**
     * The reason is fixed to "logout". The new phone is added only when it is non-null.
     */
    override suspend fun sendHello(account: User, phone: String?): LoginResponse =
        call(ActionType.HELLO, userParams(account, "reason" to "logout", "newPhone" to phone))

    override suspend fun resetSession(): SuccessMessageResponse = call(ActionType.RESET_SESSION)

    override suspend fun cancelReservation(id: Long?): SuccessMessageResponse = call(ActionType.CANCEL_RESERVATION, mapOf("id" to id))

    override suspend fun getConfig(): BindingSettings = call(ActionType.GET_BINDING_SETTINGS)

    override suspend fun getCountries(): List<Country> = call(ActionType.GET_PROMO_ITEMS)

    override suspend fun deleteEmergencyPhone(id: Long): SuccessMessageResponse = call(ActionType.DELETE_EMERGENCY_PHONE, mapOf("id" to id))

    override suspend fun getTripDetails(tripId: Long): ResponseStruct = call(ActionType.GET_SPEED_UP_INFO, mapOf("orderId" to tripId))

    /**
     * The order may be null here, in which case only orderId is sent, and only when it is
     * non-null.
     */
    override suspend fun getOrderEstimate(tripId: Long?, order: MetaHolder?): CalculateResponse =
        call(ActionType.CALCULATE, orderParams(order, "orderId" to tripId))

    // endregion


    // region server calculations (ProfileApi)

    /** The price list of the tariffs for an order (action TARIFFS_CALCULATE or another given one). */
    suspend fun calculateTariffs(action: ActionType, params: MetaHolder): List<TariffCalculateResponse> =
        call(action, orderParams(params))

    /**
     * A null params adds no extras. With a null id as well, the body is {}.
     */
    suspend fun getCalculation(id: Long?, params: MetaHolder?): CalculateResponse =
        call(ActionType.GET_CALCULATION, orderParams(params, "orderId" to id))

    suspend fun getOrderPreview(id: Long?, params: MetaHolder?): OrderPreview =
        call(ActionType.GET_ORDER_PREVIEW, orderParams(params, "orderId" to id))

    // endregion

    // Repeats the request with a fresh captcha token for as long as the server keeps asking for one
    private suspend fun processCaptchaResponse(scope: CoroutineScope, url: String, content: HttpResponse, description: HttpRequestBuilder, messages: MutableMap<String, Any>): Pair<List<Template>?, HttpStatusCode>? {
        // This follows the same steps as processCaptchaResponseAny, but parses each retry as
        // List<Template> and has no plain-text fallback. If the scope is cancelled it returns
        // null.
        while (scope.isActive) {
            val captchaToken = captchaManager.getToken()
            if (captchaToken.isNullOrBlank()) {
                // With no token available, the error carries the status of the first reply.
                throw BadResponseException(url, content.status)
            } else {
                // The token goes onto the same builder, so the resend repeats the original URL and
                // body.
                description.headers["X-Captcha-Token"] = captchaToken

                val resp = HttpStatement(description, httpClient).execute()

                // A body that cannot be read becomes empty text, which leaves data null.
                val body = try {
                    resp.bodyAsText()
                } catch (ignored: Throwable) {
                    ""
                }

                var data: List<Template>? = null
                if (body.isNotBlank()) {
                    try {
                        val root = gsonProvider.get().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                        when {
                            root.isJsonObject -> {
                                processJsonObject(root.asJsonObject, messages, resp.headers)
                            }
                            root.isJsonArray -> {
                                root.asJsonArray.forEach {
                                    if (it.isJsonObject) {
                                        processJsonObject(it.asJsonObject, messages, resp.headers)
                                    }
                                }
                            }
                        }
                        // A parse or type mismatch is caught below, so data stays null and the
                        // error is logged.
                        val clazz = object : TypeToken<List<Template>>() {}.type
                        data = gsonProvider.get().fromJson(root, clazz)
                    } catch (e: Throwable) {
                        Logger.error(e)
                    }
                }

                val rs = Pair(data, resp.status)
                // The loop stops when the header no longer asks for a captcha, the stored flag is
                // not 1, or the list came back with a 2xx status.
                if (isCaptchaSkipped(resp) || preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) != 1 || isResultCaptchaSkipped(rs)) {
                    return rs
                }
                // The header still reads "true", so the loop fetches a new token. Kotlin's
                // lowercase() does not depend on the locale.
                if (resp.headers["X-Captcha-Required"].orEmpty().lowercase() == "true") {
                    continue
                }
                return rs
            }
        }

        return null
    }

    // Repeats the request with a fresh captcha token for as long as the server keeps asking for one
    private suspend fun processCaptchaResponseList(scope: CoroutineScope, url: String, content: HttpResponse, description: HttpRequestBuilder, messages: MutableMap<String, Any>): Pair<List<TariffCategory>?, HttpStatusCode>? {
        // This is the same loop again, typed to List<TariffCategory> through ApiItemListTypeToken
        // and used by getTariffCategories.
        while (scope.isActive) {
            val captchaToken = captchaManager.getToken()
            if (captchaToken.isNullOrBlank()) {
                // With no token available, the error carries the status of the first reply.
                throw BadResponseException(url, content.status)
            } else {
                description.headers["X-Captcha-Token"] = captchaToken

                val resp = HttpStatement(description, httpClient).execute()

                val body = try {
                    resp.bodyAsText()
                } catch (ignored: Throwable) {
                    ""
                }

                // data stays null for a blank body or a failed parse, and the pair then carries
                // only the status.
                var data: List<TariffCategory>? = null
                if (body.isNotBlank()) {
                    try {
                        val root = gsonProvider.get().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                        when {
                            root.isJsonObject -> {
                                processJsonObject(root.asJsonObject, messages, resp.headers)
                            }
                            root.isJsonArray -> {
                                root.asJsonArray.forEach {
                                    if (it.isJsonObject) {
                                        processJsonObject(it.asJsonObject, messages, resp.headers)
                                    }
                                }
                            }
                        }
                        val clazz = ApiItemListTypeToken().type
                        data = gsonProvider.get().fromJson(root, clazz)
                    } catch (e: Throwable) {
                        Logger.error(e)
                    }
                }

                val rs = Pair(data, resp.status)
                // The same exit rules apply: the header does not ask, the flag is off, or a
                // non-null list came back with a 2xx status.
                if (isCaptchaSkipped(resp) || preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) != 1 || isResultCaptchaSkipped(rs)) {
                    return rs
                }
                if (resp.headers["X-Captcha-Required"].orEmpty().lowercase() == "true") {
                    continue
                }
                return rs
            }
        }

        return null
    }

    /**
     * This holds one request's state so a captcha retry can run as a separate object. savedBuilder
     * is resent with each token and savedParams receives the reply's message keys. savedResponse
     * supplies the status when no token is available, and label is passed to the exception where
     * the other loops pass the URL. Each retry is parsed as List<Template>.
     */
    class CaptchaResultFetcher(
        private val savedApi: ApiImpl,
        private val label: String,
        private val savedResponse: HttpResponse,
        private val savedBuilder: HttpRequestBuilder,
        private val savedParams: MutableMap<String, Any>
    ) {
        // Resends the request with a fresh captcha token for as long as the server still asks for one
        suspend fun invoke(scope: CoroutineScope): Pair<List<Template>?, HttpStatusCode>? {
            while (true) {
                // Cancellation ends the loop with null rather than an exception.
                if (!scope.isActive) {
                    return null
                }
                val fetchToken = savedApi.captchaManager.getToken()
                // A null or blank token ends the loop with BadResponseException, built from label
                // and the saved first status.
                if (fetchToken == null || fetchToken.isBlank()) {
                    throw BadResponseException(label, savedResponse.status)
                }
                // The token header is set on the saved builder itself, so it stays there after the
                // loop.
                savedBuilder.headers["X-Captcha-Token"] = fetchToken
                val httpClient = savedApi.httpClient
                val response = HttpStatement(savedBuilder, httpClient).execute()
                // A failed read turns into empty text, so the parse step below is skipped.
                val bodyContent = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                // parseResult is null for a blank body. Otherwise it holds either the parsed list
                // or the failure raised by parsing.
                val parseResult = if (bodyContent.isNotBlank()) {
                    runCatching {
                        val jsonElement = savedApi.gsonProvider.get().fromJson(bodyContent, JsonElement::class.java) ?: JsonNull.INSTANCE
                        if (jsonElement.isJsonObject) {
                            savedApi.processJsonObject(jsonElement.asJsonObject, savedParams, response.headers)
                        } else if (jsonElement.isJsonArray) {
                            val jsonArray = jsonElement.asJsonArray
                            for (item in jsonArray) {
                                if (item.isJsonObject) {
                                    savedApi.processJsonObject(item.asJsonObject, savedParams, response.headers)
                                }
                            }
                        }
                        savedApi.gsonProvider.get().fromJson<List<Template>>(jsonElement, object : TypeToken<List<Template>>() {}.type)
                    }
                } else {
                    null
                }
                // A parse failure is only logged, and the loop goes on with a null result.
                val exceptionOrNull = parseResult?.exceptionOrNull()
                if (exceptionOrNull != null) {
                    Logger.error(exceptionOrNull)
                }
                val result = parseResult?.getOrNull()
                val pair = result to response.status
                // The header check comes first: if the reply no longer asks for a captcha, its
                // result is returned whatever the stored flag says.
                if (savedApi.isCaptchaSkipped(response)) {
                    return pair
                }
                // This literal is the same key that PREFERENCE_CAPTCHA_REQUIRED names.
                val captchaRequired = savedApi.preferences.getInt("captchaRequired", 0)
                return if (captchaRequired != 1 || savedApi.isResultCaptchaSkipped(pair)) {
                    pair
                } else {
                    val header: String? = response.headers["X-Captcha-Required"]
                    // The elvis binds tighter than ==, so a missing header reads as "" and never
                    // equals "true".
                    if (header?.lowercase(Locale.ROOT) ?: "" == "true") {
                        continue
                    } else {
                        pair
                    }
                }
            }
        }
    }

    /**
     * Identical to CaptchaResultFetcher except that each retry is parsed as List<DriverPosition>.
     */
    class CaptchaResultFetcherAlt(
        private val savedApi: ApiImpl,
        private val label: String,
        private val savedResponse: HttpResponse,
        private val savedBuilder: HttpRequestBuilder,
        private val savedParams: MutableMap<String, Any>
    ) {
        // Resends the request with a fresh captcha token for as long as the server still asks for one
        suspend fun invoke(scope: CoroutineScope): Pair<List<DriverPosition>?, HttpStatusCode>? {
            while (true) {
                if (!scope.isActive) {
                    return null
                }
                val fetchToken = savedApi.captchaManager.getToken()
                // A null or blank token ends the loop with BadResponseException built from label
                // and the first status.
                if (fetchToken == null || fetchToken.isBlank()) {
                    throw BadResponseException(label, savedResponse.status)
                }
                savedBuilder.headers["X-Captcha-Token"] = fetchToken
                val httpClient = savedApi.httpClient
                val response = HttpStatement(savedBuilder, httpClient).execute()
                val bodyContent = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                val parseResult = if (bodyContent.isNotBlank()) {
                    runCatching {
                        val jsonElement = savedApi.gsonProvider.get().fromJson(bodyContent, JsonElement::class.java) ?: JsonNull.INSTANCE
                        if (jsonElement.isJsonObject) {
                            savedApi.processJsonObject(jsonElement.asJsonObject, savedParams, response.headers)
                        } else if (jsonElement.isJsonArray) {
                            val jsonArray = jsonElement.asJsonArray
                            for (item in jsonArray) {
                                if (item.isJsonObject) {
                                    savedApi.processJsonObject(item.asJsonObject, savedParams, response.headers)
                                }
                            }
                        }
                        // A type mismatch here is caught by runCatching and logged below, leaving
                        // the result null.
                        savedApi.gsonProvider.get().fromJson<List<DriverPosition>>(jsonElement, object : TypeToken<List<DriverPosition>>() {}.type)
                    }
                } else {
                    null
                }
                val exceptionOrNull = parseResult?.exceptionOrNull()
                if (exceptionOrNull != null) {
                    Logger.error(exceptionOrNull)
                }
                val result = parseResult?.getOrNull()
                val pair = result to response.status
                // If the reply no longer asks for a captcha, its result is returned whatever the
                // stored flag says.
                if (savedApi.isCaptchaSkipped(response)) {
                    return pair
                }
                val captchaRequired = savedApi.preferences.getInt("captchaRequired", 0)
                return if (captchaRequired != 1 || savedApi.isResultCaptchaSkipped(pair)) {
                    pair
                } else {
                    val header: String? = response.headers["X-Captcha-Required"]
                    if (header?.lowercase(Locale.ROOT) ?: "" == "true") {
                        continue
                    } else {
                        pair
                    }
                }
            }
        }
    }

    /**
     * Subclasses of TypeToken capture their generic list type at runtime, which Gson needs to
     * build typed elements. This one is used by getDeliveryTimes.
     */
    class DetailListTypeToken : TypeToken<List<DeliveryTimeEntry>>()

    /**
     * Captures List<DriverPosition> for Gson in the same way.
     */
    class ApiTypeTokenList : TypeToken<List<DriverPosition>>()

    /**
     * Captures List<TariffCategory>. getTariffCategories and processCaptchaResponseList use it.
     */
    class ApiItemListTypeToken : TypeToken<List<TariffCategory>>()

    /**
     * Captures SuccessMessageResponse as a Type for Gson.
     */
    class SuccessMessageTypeToken : TypeToken<SuccessMessageResponse>()
}
