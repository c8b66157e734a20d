/*
 * Declares the suspend operations the rest of the app calls for sign-in and confirmation codes,
 * order pricing and creation, trip tracking and chat, joint trips, addresses, payments,
 * notifications and support tickets. Callers pass model objects such as User, MetaHolder order
 * parameters or JointTripRoutePoint and get back typed response structs or lists, so how each call
 * is carried out stays inside whatever class implements the interface. The one member with a body,
 * addPhone, wraps its channel in a SendCodeType and forwards to requestConfirmationCode, so both
 * ways of asking for a code end in the same implementation.
 */
package com.priravik.priravik.api

import android.location.Location
import app.login.LoginResponse
import bonus.BonusInfo
import app.order.CallInfo
import com.priravik.priravik.struct.AddressesResponse
import com.priravik.priravik.struct.AuthResponse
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
import app.address.Address
import app.model.CityInfo
import info.DriverInfo
import kaspro.KasproState
import app.model.LocationConfig
import app.model.AccountMovement
import app.model.AcquiringResponse
import model.ActionResult
import app.model.ActivatePromoCodeResponse
import model.AddressPoint
import app.model.ArchivedOrder
import model.CancelReason
import app.model.City
import app.model.CountryInfo
import app.model.DeliveryTimeEntry
import app.model.DriverPosition
import app.model.EmergencyPhone
import app.model.KeyValue
import model.LocationInfo
import app.model.MetaHolder
import model.NearbyCar
import model.NewsItem
import model.NotificationItem
import app.model.Option
import app.model.CodeResponse
import app.model.PhoneFormat
import app.model.Profile
import app.model.ProfileSettings
import app.model.PushMessage
import app.model.RoutePoint
import app.model.JointTripRoutePoint
import app.model.SendCodeType
import model.StartupInfo
import app.model.SupportInfo
import app.model.TariffCategory
import app.model.TariffCategoryDeliveryTimeResponse
import app.model.Template
import app.model.TicketsResponse
import app.model.BindingSettings
import app.model.Country
import com.priravik.priravik.struct.ResponseStruct
import com.priravik.priravik.struct.CountriesResult
import app.model.TicketMessage
import app.model.TrackOrder
import model.TripLink
import app.model.User
import app.payment.BankCard
import app.payment.PaymentMethod

/**
 * Every member is a suspend function, so each call must be made from a coroutine or another
 * suspend function. All members except addPhone have no body, so an implementing class has to
 * supply every one of them.
 */
interface PriravikApi {
    /**
     * The User may be null, so an implementation must cope with being called without an account
     * object.
     */
    suspend fun checkUser(user: User?): UserCheckResponse

    /**
     * Mirrors declineOffer: both take the trip's Long id and the offer's String id and answer with
     * SuccessMessageResponse.
     */
    suspend fun acceptOffer(tripId: Long, offerId: String): SuccessMessageResponse

    suspend fun logout(): SuccessMessageResponse

    suspend fun getPenalty(id: Long?): PenaltyInfo

    suspend fun addFavorite(favorite: MetaHolder): SuccessMessageResponse

    suspend fun rateTicket(ticketId: Long, baseId: Int, rating: String): SuccessMessageResponse

    /**
     * The binding id is required here, while deleteBinding accepts a null one.
     */
    suspend fun payWithBinding(accountId: Int, bindingId: Long): AcquiringResponse

    /**
     * Takes the same nullable id and code as confirmCode but returns a CodeCheckResponse instead
     * of a bare SuccessMessageResponse.
     */
    suspend fun checkCode(id: Long?, code: String?): CodeCheckResponse

    suspend fun getActionUrl(action: String): String

    /**
     * Returns the same KasproState type as getUserInfo and loadAccount, so all three results can
     * be handled by one code path.
     */
    suspend fun createProfile(name: String?, surname: String?): KasproState

    /**
     * Both coordinates are nullable here, unlike getAddressByLocation, which requires lat and lon.
     */
    suspend fun getNearestAddress(latitude: Double?, longitude: Double?): AddressPoint

    suspend fun confirmCode(id: Long?, code: String?): SuccessMessageResponse

    suspend fun getJointTrip(id: Long?): JointTripItem

    /**
     * Shares its MetaHolder input and OrderPrice result with calculateOrder; neither takes a trip
     * id, unlike calculate and getOrderEstimate.
     */
    suspend fun estimateOrder(order: MetaHolder): OrderPrice

    suspend fun bookSeats(id: Long?, reservedSeats: Int?): SuccessMessageResponse

    /**
     * Has the same parameter list as getRouteOffers and differs only in returning
     * RouteSearchResult.
     */
    suspend fun searchRoute(from: JointTripRoutePoint?, to: JointTripRoutePoint?, date: String?, cacheGuid: String?): RouteSearchResult

    /**
     * An overload taking a User? returns CountriesResult instead, so the argument list decides
     * which of the two is called.
     */
    suspend fun getProfile(): Profile

    /**
     * The keys are a Set, so a key can be sent at most once per feedback, and null keys or comment
     * are allowed.
     */
    suspend fun sendTripFeedback(tripId: Long, like: Boolean, keys: Set<String>?, comment: String?): SuccessMessageResponse

    suspend fun cancelTrip(tripId: Long, statusCode: String?, reason: CancelReason?): SuccessMessageResponse

    suspend fun getUserInfo(): KasproState

    suspend fun getLocationInfo(placeId: Int?, latitude: Double?, longitude: Double?): LocationInfo

    suspend fun getTripLink(tripId: Long): TripLink

    /**
     * Returns Unit, so a caller gets no response object; sendPushToken behaves the same way.
     */
    suspend fun sendTripEvent(tripId: Long, type: String)

    /**
     * Takes raw key-value pairs and hands back a typed PushMessage, which sendPushAction later
     * accepts.
     */
    suspend fun parsePushMessage(params: Map<String, Any>): PushMessage

    suspend fun previewOrder(tripId: Long?, order: MetaHolder): OrderPreview

    suspend fun getAcquiringInfo(accountId: Int): AcquiringResponse

    suspend fun getNotifications(): List<NotificationItem>

    suspend fun saveEmergencyPhone(emergencyPhone: EmergencyPhone): SuccessMessageResponse

    suspend fun activatePromoCode(code: String): ActivatePromoCodeResponse

    /**
     * Takes an Android Location rather than separate coordinates; a null tariffId is allowed.
     */
    suspend fun getNearbyCars(point: Location, tariffId: Int?): List<NearbyCar>

    suspend fun submitConfirmationCode(confirmationCode: String): SuccessMessageResponse

    suspend fun getDriverPosition(tripId: Long?): DriverPosition

    suspend fun getOrderDetails(tripId: Long): TrackOrder

    suspend fun getOrdersArchive(archiveOrderDate: Long?): ArchivedOrder

    suspend fun deleteBinding(accountId: Int, bindingId: Long?): SuccessMessageResponse

    suspend fun getBonusInfo(): BonusInfo

    suspend fun deleteOrder(id: Long?): SuccessMessageResponse

    suspend fun getCityInfo(): CityInfo

    /**
     * The sum is passed as a String, not a number, together with a guid.
     */
    suspend fun topUp(sum: String, guid: String): AcquiringResponse

    suspend fun getTopUpMethods(): app.model.KasproTopUpMethodsList

    suspend fun getHouses(addressId: Int?, streetId: Int?, house: String?): List<String>

    suspend fun updateTrip(tripId: Long, order: MetaHolder): SuccessMessageResponse

    /**
     * Takes an Int id, while updateFavorite works with Long ids.
     */
    suspend fun deleteFavorite(id: Int): SuccessMessageResponse

    suspend fun getBankCards(accountId: Int): List<BankCard>

    suspend fun sendPushToken(
        token: String?,
        advertId: String?,
        appsFlyerUserId: String?,
        reason: String?,
        message: String?
    )

    /**
     * Only lat, lon and pointIndex are required; every other hint may be null.
     */
    suspend fun getAddressByLocation(
        lat: Double,
        lon: Double,
        pointIndex: Int,
        osmId: Long?,
        dbId: Long?,
        type: String?,
        street: String?,
        house: String?,
        distanceToClosestObject: Int?,
        tariffIds: String?,
        poiCategory: String?,
        orderGuid: String?
    ): AddressesResponse

    /**
     * The timestamps are Long values, and the answer is a plain Boolean rather than a response
     * struct.
     */
    suspend fun sendInstallReferrer(
        installReferrer: String, installBeginTimestamp: Long, referrerClickTimestamp: Long,
        referrerResponseCode: Int, advertId: String?, appsFlyerUserId: String?
    ): Boolean

    /**
     * The voiceSearch flag is required even when the query is null.
     */
    suspend fun searchAddress(
        pointIndex: Int,
        query: String?,
        placeId: Int?,
        voiceSearch: Boolean,
        tariffIds: String?,
        poiCategory: String?,
        orderGuid: String?
    ): List<AddressPoint>

    suspend fun updateOrderOption(id: Long?, type: String?, value: Int?): SuccessMessageResponse

    suspend fun updateProfile(profileUserData: Profile, forceRequiredFields: Boolean): SuccessMessageResponse

    suspend fun calculateOrder(order: MetaHolder): OrderPrice

    suspend fun getDeliveryAdditionalsSearchForTariffCategory(
        placeId: Int?,
        tariffCategory: Long?,
        point: Address?
    ): TariffCategoryDeliveryTimeResponse

    suspend fun getTicketMessages(ticketId: Long): TicketMessagesResponse

    suspend fun getCities(): List<City>

    /**
     * The defaults for reason and lastError live here; an overriding function may not declare its
     * own defaults, so callers of any implementation get null for both when they leave them out.
     */
    suspend fun hello(account: User, reason: String? = null, lastError: Exception? = null): LoginResponse

    suspend fun logCall(tripId: Long, contactType: String, callType: String): SuccessMessageResponse

    suspend fun getCancelReasons(): List<CancelReason>

    suspend fun declineOffer(tripId: Long, offerId: String): SuccessMessageResponse

    /**
     * Every parameter is nullable, so an implementation must accept any combination of missing
     * user, type, token and code.
     */
    suspend fun authorize(user: User?, authType: String?, token: String?, code: String?): AuthResponse

    suspend fun getPhoneFormat(locale: String?, prefix: String?, code: String?): PhoneFormat

    suspend fun sendTripMessage(tripId: Long, text: String): SuccessMessageResponse

    /** The trip's chat with the driver. */
    suspend fun getTripMessages(tripId: Long): chat.ChatInfo

    suspend fun getCountryInfo(): CountryInfo

    /** Every country served, with its phone formats and cities (the country picker's list). */
    suspend fun getCountriesInfo(): List<CountryInfo>

    suspend fun getCountryList(): List<app.model.Country2>

    suspend fun repeatSearch(tripId: Long): SuccessMessageResponse

    suspend fun getLocationConfig(): LocationConfig

    suspend fun getNews(): List<NewsItem>

    suspend fun getTariffCategories(): List<TariffCategory>

    suspend fun confirmArrival(tripId: Long): SuccessMessageResponse

    suspend fun confirmPhone(code: String?): SuccessMessageResponse

    suspend fun getTariffInfoUrl(tariffClass: Int, carrierId: Int): String

    suspend fun getNoncash(tripId: Long): List<KeyValue>

    /**
     * Filters by the selected tariff ids and returns PaymentMethod items.
     */
    suspend fun getTripOffers(tripId: Long?, selectedTariffs: List<Int>): List<PaymentMethod>

    suspend fun getStartupInfo(): StartupInfo

    suspend fun editOrder(tripId: Long, order: MetaHolder): SuccessMessageResponse

    suspend fun getDriverInfo(): DriverInfo

    /**
     * Returns the same List<ActionResult> type as submitParams, which takes a raw parameter map
     * instead of an ActionType.
     */
    suspend fun createOrder(action: ActionType, orderParams: MetaHolder): List<ActionResult>

    suspend fun getRouteOffers(from: JointTripRoutePoint?, to: JointTripRoutePoint?, date: String?, cacheGuid: String?): RouteOffers

    suspend fun setTripServices(tripId: Long, services: List<Option>?): SuccessMessageResponse

    suspend fun getSupportInfo(): SupportInfo

    suspend fun sendReceipt(tripId: Long, email: String): EmailResponse

    suspend fun markNotificationsRead(ids: List<Long>): SuccessMessageResponse

    suspend fun deleteAccount(): SuccessMessageResponse

    /**
     * The sipActive flag and the nullable place are sent along with the trip id, and a CallInfo
     * comes back.
     */
    suspend fun createCall(tripId: Long, sipActive: Boolean, place: String?): CallInfo

    suspend fun getSettings(): ProfileSettings

    /**
     * addPhone delegates here. If its channel is null it passes a null type, and if it is a
     * channel c it passes SendCodeType(type = c).
     */
    suspend fun requestConfirmationCode(
        user: User?,
        phone: String,
        type: SendCodeType?,
        isDefault: Boolean,
        lastFirebaseError: Throwable?
    ): CodeResponse

    /**
     * Unlike getOrderEstimate, this one requires a non-null MetaHolder; both return
     * CalculateResponse.
     */
    suspend fun calculate(tripId: Long?, order: MetaHolder): CalculateResponse

    suspend fun getCommentTemplates(): List<String>

    suspend fun getMarkerColors(): List<String>

    suspend fun requestDriverCall(tripId: Long): SuccessMessageResponse

    suspend fun addContact(name: String, phone: String): SuccessMessageResponse

    suspend fun sendMessage(message: TicketMessage): SendMessageResponse

    suspend fun requestCallback(): SuccessMessageResponse

    suspend fun getAccountMovements(accountId: Int): List<AccountMovement>

    /**
     * The favoriteId defaults to null when the caller omits it, and implementations inherit that
     * default.
     */
    suspend fun getFavorites(favoriteId: Int? = null): List<Template>

    suspend fun updateFavorite(favoriteId: Long, targetFavoriteId: Long): SuccessMessageResponse

    suspend fun loadAccount(): KasproState

    /**
     * Takes the nested PlaceResponse.Place type and returns the enclosing PlaceResponse.
     */
    suspend fun getPlace(place: PlaceResponse.Place): PlaceResponse

    suspend fun getDeliveryTimes(placeId: Int?, tariffIds: List<Int>?, point: Address?): List<DeliveryTimeEntry>

    suspend fun updateIdentity(cpf: String, dateBirth: String): SuccessMessageResponse

    suspend fun completeTrip(tripId: Long): SuccessMessageResponse

    /**
     * The price is a Double, so fractional amounts are passed through unchanged.
     */
    suspend fun changePrice(tripId: Long, price: Double): SuccessMessageResponse

    /**
     * Takes a PushMessage such as the one parsePushMessage returns, plus a nullable status and
     * button type.
     */
    suspend fun sendPushAction(pushMessage: PushMessage, status: String?, buttonType: String?): SuccessMessageResponse

    // The operations below are the callers' own: ticket list, order submit, forced hello, address
    // history reset, seat reservation cancel, binding settings, promo list, contact removal,
    // speed-up data and a quick estimate.

    suspend fun getProfile(user: User?): CountriesResult

    suspend fun clearCache(): SuccessMessageResponse

    suspend fun getTripSummary(tripId: Long?): TicketsResponse

    suspend fun submitParams(params: Map<String, Any>): List<ActionResult>

    /**
     * Unlike hello, this takes a nullable phone and has no default parameters.
     */
    suspend fun sendHello(account: User, phone: String?): LoginResponse

    suspend fun resetSession(): SuccessMessageResponse

    suspend fun cancelReservation(id: Long?): SuccessMessageResponse

    suspend fun getConfig(): BindingSettings

    /**
     * Returns Country items, while getCountryList returns Country2 and getCountriesInfo returns
     * CountryInfo.
     */
    suspend fun getCountries(): List<Country>

    /**
     * Removes a phone by its Long id, the counterpart to saveEmergencyPhone, which takes a whole
     * EmergencyPhone.
     */
    suspend fun deleteEmergencyPhone(id: Long): SuccessMessageResponse

    suspend fun getTripDetails(tripId: Long): ResponseStruct

    /**
     * Both the trip id and the order may be null, so an implementation must handle an estimate
     * with neither.
     */
    suspend fun getOrderEstimate(tripId: Long?, order: MetaHolder?): CalculateResponse

    /** Asks for a confirmation code for [phone] by the [type] channel. */
    suspend fun addPhone(user: User?, phone: String, type: SendCodeType.Channel?, isDefault: Boolean, lastFirebaseError: Throwable?): CodeResponse =
        requestConfirmationCode(user, phone, type?.let { SendCodeType(type = it) }, isDefault, lastFirebaseError)

    /** What the client must confirm before the action named by [place] (an order, the profile, a card binding). */
    suspend fun selectPlace(place: IdentityRequirements.PlaceRequest): IdentityRequirements?
}
