/*
 * Builds the data-layer object graph for Dagger. The Room database feeds LocalDataSource, which,
 * together with PriravikApi and the remote config readers, backs the repositories. Those
 * repositories in turn back the interactors, and SessionRepository sits near the top, where
 * several interactors consume it. Dagger matches each request by the declared return type, not by
 * the implementation class, so callers must ask for the bound interface, such as TripBinding or
 * TariffDataSource. Methods marked @Singleton give one shared instance per component, while the
 * unscoped use-case providers build a new instance at every injection. Method order in the object
 * does not matter to Dagger, but the graph must stay free of dependency cycles.
 */
package app.di

import account.storage.PictureCache
import account.storage.UserPreferencesCache
import analytics.LoginTracker
import android.content.Context
import app.analytics.UserInfoReporter
import app.hosts.HostsRepository
import app.interactor.AddressesInteractor
import app.interactor.AddressesInteractorImpl
import app.interactor.AnalyticsInteractor
import app.interactor.AnalyticsInteractorImpl
import app.interactor.AuctionInteractor
import app.interactor.AuctionInteractorImpl
import app.interactor.AuthInteractorImpl
import app.interactor.CancelRepository
import app.interactor.CancelRepositoryImpl
import app.interactor.CheckOrderInteractor
import app.interactor.CheckOrderInteractorImpl
import app.interactor.CityInteractor
import app.interactor.CityInteractorImpl
import app.interactor.CountryInteractor
import app.interactor.CountryInteractorImpl
import app.interactor.EditableTripInteractorImpl
import app.interactor.EmergencyPhonesInteractor
import app.interactor.EmergencyPhonesInteractorImpl
import app.interactor.FavoritesInteractor
import app.interactor.FavoritesInteractorImpl
import app.interactor.JointTripInteractor
import app.interactor.JointTripInteractorImpl
import app.interactor.LocationTracker
import app.interactor.LogoutInteractor
import app.interactor.LogoutInteractorImpl
import app.interactor.MenuInteractorImpl
import app.interactor.NavigateInteractor
import app.interactor.NavigateInteractorImpl
import app.interactor.NotificationsInteractor
import app.interactor.NotificationsInteractorImpl
import app.interactor.OnboardingInteractor
import app.interactor.OnboardingInteractorImpl
import app.interactor.OrderController
import app.interactor.OrderControllerImpl
import app.interactor.OrderDeeplinkInteractor
import app.interactor.OrderDeeplinkInteractorImpl
import app.interactor.OrderSubmitter
import app.interactor.OrderSubmitterImpl
import app.interactor.PaymentMethodRepository
import app.interactor.PaymentsInteractorImpl
import app.interactor.PhoneProvider
import app.interactor.PhoneProviderImpl
import app.interactor.ProfileEditor
import app.interactor.ProfileInteractorImpl
import app.interactor.PushMessagesInteractor
import app.interactor.PushMessagesInteractorImpl
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.SettingsInteractorImpl
import app.interactor.SocketMessagesInteractor
import app.interactor.SocketMessagesInteractorImpl
import app.interactor.StorageInteractor
import app.interactor.StorageInteractorImpl
import app.interactor.IdentityInteractor
import app.interactor.IdentityInteractorImpl
import app.interactor.SuggestAddressInteractorImpl
import app.interactor.TariffDataSource
import app.interactor.TariffsInteractorImpl
import app.interactor.TicketMessagesInteractorImpl
import app.interactor.TicketRepository
import app.interactor.TicketsInteractor
import app.interactor.TicketsInteractorImpl
import app.interactor.TripActionHandler
import app.interactor.TripActionHandlerImpl
import app.interactor.TripContactsInteractor
import app.interactor.TripContactsInteractorImpl
import app.interactor.TripEventRepository
import app.interactor.TripInteractor
import app.interactor.TripRepository
import app.interactor.TripsInteractorImpl
import app.interactor.TripsUpdateService
import app.interactor.WaitDriverOffersInteractorImpl
import app.interactor.WebSocketInteractor
import app.interactor.WebSocketInteractorImpl
import app.location.LocationCenter
import app.location.LocationCenterImpl
import app.notification.AppIdProvider
import app.notification.NotificationCenter
import app.payment.ChangePaymentMethodRepository
import app.payment.PaymentMethodListRepository
import app.payment.usecase.GetPaymentMethodsUseCase
import app.payment.usecase.PaymentMethodsProvider
import app.payment.usecase.SetPaymentMethodsUseCase
import app.payment.usecase.TryToAutoChangePaymentMethodUseCase
import app.prefs.AppPreferences
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetDoubleFromRemoteConfigUseCase
import app.remoteconfig.GetLongFromRemoteConfigUseCase
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.repository.AccountStateHolder
import app.repository.AccountStateHolderImpl
import app.repository.AppLaunchInfo
import app.repository.AppLaunchInfoImpl
import app.repository.CheckoutService
import app.repository.CityRepository
import app.repository.CommonRepository
import app.repository.CommonRepositoryImpl
import app.repository.DebtRepositoryImpl
import app.repository.DetailsRepository
import app.repository.DetailsRepositoryImpl
import app.repository.FileStorage
import app.repository.FirebaseCloudStorageRepositoryImpl
import app.repository.FavoritesRepository
import app.repository.FavoritesRepositoryImpl
import app.repository.JwtTokenRepositoryImpl
import app.repository.JwtTokenSource
import app.repository.LocalDataSource
import app.repository.LocalDataSourceImpl
import app.repository.MenuStateRepository
import app.repository.MenuStateRepositoryImpl
import app.repository.NotificationsRepositoryImpl
import app.repository.OfferStorage
import app.repository.OfferStorageImpl
import app.repository.OnboardingRepository
import app.repository.OnboardingRepositoryImpl
import app.repository.OrderDeeplinkRepository
import app.repository.OrderDeeplinkRepositoryImpl
import app.repository.OrderRepositoryImpl
import app.repository.OrderSnapshotHolder
import app.repository.OrderSnapshotHolderImpl
import app.repository.PhoneAuthRepository
import app.repository.PhoneAuthRepositoryImpl
import app.repository.PushMessageStore
import app.repository.PushMessagesRepositoryImpl
import app.repository.RemoteOfferRepository
import app.repository.RemoteOfferRepositoryImpl
import app.repository.SessionStorage
import app.repository.SessionStorageImpl
import app.repository.StringsDataSource
import app.repository.TripBinding
import app.repository.TripsRepositoryImpl
import app.repository.WalletStringsDataSource
import app.shortcuts.ShortcutsCreator
import app.trip.usecase.CanShowCancelOrderNotificationUseCase
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.GetRemainingTripInfoUseCase
import app.trip.usecase.GetTripUidUseCase
import app.trip.usecase.JwtTokenProvider
import cache.MemoryCache
import com.priravik.core.room.AppDatabase
import com.priravik.core.room.DatabaseFactory
import com.priravik.priravik.api.ActionHandlerManager
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.api.WebSocketService
import dagger.Module
import dagger.Provides
import debug.DebugManager
import deps.LazyValue
import locationprovider.PlatformLocationProvider
import network.NetworkManager
import order.OrderActionRepository
import order.OrderActionRepositoryImpl
import order.RemoveOrderActionUseCase
import payment.repository.ChangePaymentMethodRepositoryImpl
import payment.repository.PaymentMethodListRepositoryImpl
import usecase.GetPushTokenUseCase
import javax.inject.Singleton
import app.repository.TripRepository as TripStore

/**
 * The app's data layer: the device store, repositories and interactors, one instance each for the
 * application's lifetime.
 */
@Module
object DataLayerModule {

    // --- device store ---

    @Provides @Singleton
    fun appDatabase(context: Context): AppDatabase = DatabaseFactory.create(context)

    /**
     * The stores that take LocalDataSource all share this one instance over the single
     * AppDatabase.
     */
    @Provides @Singleton
    fun localDataSource(database: AppDatabase): LocalDataSource = LocalDataSourceImpl(database)

    /**
     * Many interactors below take this SessionStorage, and SessionRepository depends on it too, so
     * SessionStorage itself must never require SessionRepository or Dagger reports a cycle.
     */
    @Provides @Singleton
    fun sessionStorage(
        userPreferencesCache: UserPreferencesCache,
        localDataSource: LocalDataSource,
        serverApi: PriravikApi,
        memoryCache: MemoryCache,
        appIdProvider: AppIdProvider
    ): SessionStorage = SessionStorageImpl(userPreferencesCache, localDataSource, serverApi, memoryCache, appIdProvider)

    // --- repositories ---

    @Provides @Singleton
    fun tripStore(localDataSource: LocalDataSource, memoryCache: MemoryCache): TripStore = TripsRepositoryImpl(localDataSource, memoryCache)

    /**
     * Within this module only tariffsInteractor takes CommonRepository.
     */
    @Provides @Singleton
    fun commonRepository(localDataSource: LocalDataSource): CommonRepository = CommonRepositoryImpl(localDataSource)

    /**
     * tripsInteractor and jointTripInteractor read trip details through this one shared instance.
     */
    @Provides @Singleton
    fun detailsRepository(localDataSource: LocalDataSource): DetailsRepository = DetailsRepositoryImpl(localDataSource)

    /**
     * Favourites are kept in both the memory cache and local storage; FavoritesInteractorImpl
     * wraps this repository.
     */
    @Provides @Singleton
    fun favoritesRepository(memoryCache: MemoryCache, localDataSource: LocalDataSource): FavoritesRepository =
        FavoritesRepositoryImpl(memoryCache, localDataSource)

    /**
     * menuInteractor is the consumer; the menu state draws on stored data and the current session
     * storage.
     */
    @Provides @Singleton
    fun menuStateRepository(localDataSource: LocalDataSource, sessionStorage: SessionStorage): MenuStateRepository =
        MenuStateRepositoryImpl(localDataSource, sessionStorage)

    /**
     * Bound as TripBinding, so notificationsInteractor, which asks for a TripBinding, receives
     * this NotificationsRepositoryImpl together with the long-valued remote config reader passed
     * to it.
     */
    @Provides @Singleton
    fun notificationsRepository(localDataSource: LocalDataSource, getLong: GetLongFromRemoteConfigUseCase): TripBinding =
        NotificationsRepositoryImpl(localDataSource, getLong)

    /**
     * Kept as a singleton so pushMessagesInteractor always works with the same PushMessageStore
     * instance.
     */
    @Provides @Singleton
    fun pushMessageStore(localDataSource: LocalDataSource): PushMessageStore = PushMessagesRepositoryImpl(localDataSource)

    /**
     * Takes no inputs; onboardingRepository gets its strings from this instance.
     */
    @Provides @Singleton
    fun stringsDataSource(): StringsDataSource = WalletStringsDataSource()

    /**
     * Onboarding content combines stored state, strings and an object read from remote config;
     * OnboardingInteractorImpl wraps this repository.
     */
    @Provides @Singleton
    fun onboardingRepository(
        localDataSource: LocalDataSource,
        strings: StringsDataSource,
        getObject: GetObjectFromRemoteConfigUseCase
    ): OnboardingRepository = OnboardingRepositoryImpl(localDataSource, strings, getObject)

    /**
     * identityInteractor is the consumer; the repository combines stored data with a remote config
     * object.
     */
    @Provides @Singleton
    fun phoneAuthRepository(localDataSource: LocalDataSource, getObject: GetObjectFromRemoteConfigUseCase): PhoneAuthRepository =
        PhoneAuthRepositoryImpl(localDataSource, getObject)

    /**
     * Offers here come only through the remote config object reader; waitDriverOffersInteractor
     * reads them via this binding.
     */
    @Provides @Singleton
    fun remoteOfferRepository(getObject: GetObjectFromRemoteConfigUseCase): RemoteOfferRepository = RemoteOfferRepositoryImpl(getObject)

    /**
     * One shared instance, so auctionInteractor always works on the same OfferStorage.
     */
    @Provides @Singleton
    fun offerStorage(): OfferStorage = OfferStorageImpl()

    /**
     * Account state is held over the memory cache; sessionRepository takes this holder.
     */
    @Provides @Singleton
    fun accountStateHolder(memoryCache: MemoryCache): AccountStateHolder = AccountStateHolderImpl(memoryCache)

    /**
     * Launch information is built from AppPreferences alone.
     */
    @Provides @Singleton
    fun appLaunchInfo(prefs: AppPreferences): AppLaunchInfo = AppLaunchInfoImpl(prefs)

    /**
     * Requests for CityRepository receive a DebtRepositoryImpl built on the server API.
     */
    @Provides @Singleton
    fun cityRepository(serverApi: PriravikApi): CityRepository = DebtRepositoryImpl(serverApi)

    /**
     * jwtTokenProvider wraps this source's getJwtToken, so every token request goes through this
     * single instance.
     */
    @Provides @Singleton
    fun jwtTokenSource(serverApi: PriravikApi): JwtTokenSource = JwtTokenRepositoryImpl(serverApi)

    /**
     * CheckoutService resolves to OrderRepositoryImpl; getOrderUidUseCase, orderController and
     * orderDeeplinkInteractor all share this instance.
     */
    @Provides @Singleton
    fun checkoutService(): CheckoutService = OrderRepositoryImpl()

    /**
     * Shared with profileInteractor through this single instance.
     */
    @Provides @Singleton
    fun orderSnapshotHolder(): OrderSnapshotHolder = OrderSnapshotHolderImpl()

    /**
     * Within this module only orderDeeplinkInteractor asks for this repository.
     */
    @Provides @Singleton
    fun orderDeeplinkRepository(): OrderDeeplinkRepository = OrderDeeplinkRepositoryImpl()

    /**
     * removeOrderActionUseCase gets this same instance at each injection, so every copy of that
     * use case acts on one OrderActionRepository.
     */
    @Provides @Singleton
    fun orderActionRepository(): OrderActionRepository = OrderActionRepositoryImpl()

    /**
     * Backs both the get and the set payment-method use cases.
     */
    @Provides @Singleton
    fun paymentMethodListRepository(): PaymentMethodListRepository = PaymentMethodListRepositoryImpl()

    /**
     * Feeds the auto-change use case and PaymentMethodsProvider.
     */
    @Provides @Singleton
    fun changePaymentMethodRepository(): ChangePaymentMethodRepository = ChangePaymentMethodRepositoryImpl()

    // --- use cases ---

    @Provides
    fun getPaymentMethodsUseCase(repository: PaymentMethodListRepository) = GetPaymentMethodsUseCase(repository)

    /**
     * Unscoped: each injection builds a new use case over the same singleton
     * ChangePaymentMethodRepository.
     */
    @Provides
    fun tryToAutoChangePaymentMethodUseCase(repository: ChangePaymentMethodRepository) = TryToAutoChangePaymentMethodUseCase(repository)

    /**
     * Dagger builds fresh get and auto-change use cases for each SetPaymentMethodsUseCase.
     * paymentsInteractor is a singleton, so it keeps the one instance it received at creation for
     * its whole life.
     */
    @Provides
    fun setPaymentMethodsUseCase(
        memoryCache: MemoryCache,
        repository: PaymentMethodListRepository,
        get: GetPaymentMethodsUseCase,
        autoChange: TryToAutoChangePaymentMethodUseCase
    ) = SetPaymentMethodsUseCase(memoryCache, repository, get, autoChange)

    /**
     * A new provider on every injection, each reading the shared ChangePaymentMethodRepository.
     */
    @Provides
    fun paymentMethodsProvider(repository: ChangePaymentMethodRepository) = PaymentMethodsProvider(repository)

    /**
     * tripsInteractor receives one of these when it is created and keeps it.
     */
    @Provides
    fun removeOrderActionUseCase(repository: OrderActionRepository) = RemoveOrderActionUseCase(repository)

    // ProviderFactory provides this one.
    fun canShowCancelOrderNotificationUseCase(repository: OrderActionRepository, trips: TripRepository) =
        CanShowCancelOrderNotificationUseCase(repository, trips)

    // ProviderFactory provides this one.
    fun getRemainingTripInfoUseCase(store: TripStore) = GetRemainingTripInfoUseCase(store::getRemainingTripInfo)

    /**
     * The provider keeps a bound reference to getJwtToken on the singleton source, so every new
     * JwtTokenProvider still calls the same JwtTokenSource.
     */
    @Provides
    fun jwtTokenProvider(source: JwtTokenSource) = JwtTokenProvider(source::getJwtToken)

    /**
     * Reads the order id from the shared CheckoutService.
     */
    @Provides
    fun getOrderUidUseCase(checkoutService: CheckoutService) = GetOrderUidUseCase(checkoutService)

    /**
     * Reads the trip id straight from the memory cache, with no repository in between.
     */
    @Provides
    fun getTripUidUseCase(memoryCache: MemoryCache) = GetTripUidUseCase(memoryCache)

    // --- interactors ---

    @Provides @Singleton
    fun locationCenter(context: Context): LocationCenter =
        LocationCenterImpl(context, LazyValue { PlatformLocationProvider(context) }, LocationCenterImpl.Companion.Options())

    /**
     * This one instance goes both to webSocketInteractor for attaching and to menuInteractor
     * directly, so the menu works with the very object the socket interactor was attached to.
     */
    @Provides @Singleton
    fun socketMessagesInteractor(): SocketMessagesInteractor = SocketMessagesInteractorImpl()

    /**
     * Attaching happens right after construction, and because of the singleton scope this body
     * runs only once per component. Anything that injects WebSocketInteractor therefore gets it
     * already attached.
     */
    @Provides @Singleton
    fun webSocketInteractor(socketMessagesInteractor: SocketMessagesInteractor): WebSocketInteractor =
        WebSocketInteractorImpl().also { it.attachMessagesInteractor(socketMessagesInteractor) }

    /**
     * Navigation needs only a Context.
     */
    @Provides @Singleton
    fun navigateInteractor(context: Context): NavigateInteractor = NavigateInteractorImpl(context)

    /**
     * This single SettingsInteractor is shared by suggestAddressInteractor, tripsInteractor,
     * jointTripInteractor and sessionRepository. It combines the DebugManager, the server API,
     * stored data, AppPreferences and the push token use case.
     */
    @Provides @Singleton
    fun settingsInteractor(
        context: Context,
        debugManager: DebugManager,
        serverApi: PriravikApi,
        localDataSource: LocalDataSource,
        prefs: AppPreferences,
        getPushTokenUseCase: GetPushTokenUseCase
    ): SettingsInteractor = SettingsInteractorImpl(context, debugManager, serverApi, localDataSource, prefs, getPushTokenUseCase)

    /**
     * Bound as TariffDataSource. Favourites, trips, driver offers, the editable trip, the order
     * controller and the session repository all read tariffs through this one instance, so its own
     * inputs must never require any of them.
     */
    @Provides @Singleton
    fun tariffsInteractor(
        context: Context,
        commonRepository: CommonRepository,
        sessionStorage: SessionStorage,
        serverApi: PriravikApi
    ): TariffDataSource = TariffsInteractorImpl(context, commonRepository, sessionStorage, serverApi)

    /**
     * Bound as PaymentMethodRepository and consumed by sessionRepository; it holds the
     * SetPaymentMethodsUseCase it received at creation.
     */
    @Provides @Singleton
    fun paymentsInteractor(
        context: Context,
        serverApi: PriravikApi,
        memoryCache: MemoryCache,
        sessionStorage: SessionStorage,
        setPaymentMethodsUseCase: SetPaymentMethodsUseCase
    ): PaymentMethodRepository = PaymentsInteractorImpl(context, serverApi, memoryCache, sessionStorage, setPaymentMethodsUseCase)

    /**
     * Bound as ProfileEditor; sessionRepository is its consumer in this module.
     */
    @Provides @Singleton
    fun profileInteractor(sessionStorage: SessionStorage, holder: OrderSnapshotHolder, serverApi: PriravikApi): ProfileEditor =
        ProfileInteractorImpl(sessionStorage, holder, serverApi)

    /**
     * City handling draws on session storage and the server API; sessionRepository takes it as
     * CityInteractor.
     */
    @Provides @Singleton
    fun cityInteractor(sessionStorage: SessionStorage, serverApi: PriravikApi): CityInteractor = CityInteractorImpl(sessionStorage, serverApi)

    /**
     * Country data comes from session storage and the memory cache; editableTripInteractor is the
     * consumer.
     */
    @Provides @Singleton
    fun countryInteractor(sessionStorage: SessionStorage, memoryCache: MemoryCache): CountryInteractor =
        CountryInteractorImpl(sessionStorage, memoryCache)

    /**
     * Favourites need TariffDataSource, so TariffsInteractorImpl must stay buildable without
     * FavoritesInteractor.
     */
    @Provides @Singleton
    fun favoritesInteractor(serverApi: PriravikApi, tariffs: TariffDataSource, repository: FavoritesRepository): FavoritesInteractor =
        FavoritesInteractorImpl(serverApi, tariffs, repository)

    /**
     * sessionRepository takes this TicketsInteractor rather than TicketRepository, which itself
     * needs SessionRepository. Swapping the two would form a cycle that Dagger rejects.
     */
    @Provides @Singleton
    fun ticketsInteractor(serverApi: PriravikApi): TicketsInteractor = TicketsInteractorImpl(serverApi)

    /**
     * TicketRepository resolves to TicketMessagesInteractorImpl and depends on SessionRepository.
     */
    @Provides @Singleton
    fun ticketRepository(session: SessionRepository, serverApi: PriravikApi): TicketRepository = TicketMessagesInteractorImpl(session, serverApi)

    /**
     * Emergency numbers need only the server API.
     */
    @Provides @Singleton
    fun emergencyPhonesInteractor(serverApi: PriravikApi): EmergencyPhonesInteractor = EmergencyPhonesInteractorImpl(serverApi)

    /**
     * Auctions combine the server API, the shared OfferStorage and session storage.
     */
    @Provides @Singleton
    fun auctionInteractor(serverApi: PriravikApi, storage: OfferStorage, sessionStorage: SessionStorage): AuctionInteractor =
        AuctionInteractorImpl(serverApi, storage, sessionStorage)

    /**
     * Bound as TripsUpdateService and consumed by sessionRepository. It gets the same socket
     * interactors and session storage as the rest of the graph.
     */
    @Provides @Singleton
    fun menuInteractor(
        menuStateRepository: MenuStateRepository,
        webSocketInteractor: WebSocketInteractor,
        socketMessagesInteractor: SocketMessagesInteractor,
        sessionStorage: SessionStorage
    ): TripsUpdateService = MenuInteractorImpl(menuStateRepository, webSocketInteractor, socketMessagesInteractor, sessionStorage)

    /**
     * Bound as LocationTracker, combining the shared LocationCenter with settings.
     */
    @Provides @Singleton
    fun suggestAddressInteractor(locationCenter: LocationCenter, settings: SettingsInteractor): LocationTracker =
        SuggestAddressInteractorImpl(locationCenter, settings)

    /**
     * tripsInteractor receives this handler alongside the ActionHandlerManager.
     */
    @Provides @Singleton
    fun tripActionHandler(serverApi: PriravikApi): TripActionHandler = TripActionHandlerImpl(serverApi)

    /**
     * Two types share the name TripRepository. This method takes app.repository.TripRepository,
     * imported as TripStore and backed by TripsRepositoryImpl, and returns
     * app.interactor.TripRepository, backed by TripsInteractorImpl. Requests for TripRepository
     * without the alias get this interactor. The fifteen inputs are passed positionally, in the
     * order TripsInteractorImpl declares them.
     */
    @Provides @Singleton
    fun tripsInteractor(
        serverApi: PriravikApi,
        actionHandlerManager: ActionHandlerManager,
        tripActionHandler: TripActionHandler,
        settings: SettingsInteractor,
        tariffs: TariffDataSource,
        webSocketInteractor: WebSocketInteractor,
        sessionStorage: SessionStorage,
        store: TripStore,
        details: DetailsRepository,
        networkManager: NetworkManager,
        memoryCache: MemoryCache,
        getBoolean: GetBooleanFromRemoteConfigUseCase,
        getDouble: GetDoubleFromRemoteConfigUseCase,
        removeOrderAction: RemoveOrderActionUseCase,
        debugManager: DebugManager
    ): TripRepository = TripsInteractorImpl(
        serverApi, actionHandlerManager, tripActionHandler, settings, tariffs, webSocketInteractor, sessionStorage,
        store, details, networkManager, memoryCache, getBoolean, getDouble, removeOrderAction, debugManager
    )

    /**
     * Bound as TripEventRepository. It reads the interactor-side TripRepository, so
     * tripsInteractor must not depend on it.
     */
    @Provides @Singleton
    fun waitDriverOffersInteractor(tariffs: TariffDataSource, trips: TripRepository, offers: RemoteOfferRepository): TripEventRepository =
        WaitDriverOffersInteractorImpl(tariffs, trips, offers)

    /**
     * Joint trips draw on the server API, session storage, trip details and settings.
     */
    @Provides @Singleton
    fun jointTripInteractor(
        serverApi: PriravikApi,
        sessionStorage: SessionStorage,
        details: DetailsRepository,
        settings: SettingsInteractor
    ): JointTripInteractor = JointTripInteractorImpl(serverApi, sessionStorage, details, settings)

    /**
     * Bound as TripInteractor; it needs SessionRepository, so it is built after the session
     * repository.
     */
    @Provides @Singleton
    fun editableTripInteractor(
        memoryCache: MemoryCache,
        session: SessionRepository,
        countries: CountryInteractor,
        tariffs: TariffDataSource
    ): TripInteractor = EditableTripInteractorImpl(memoryCache, session, countries, tariffs)

    /**
     * Push messages combine a Context, the server API and the shared PushMessageStore.
     */
    @Provides @Singleton
    fun pushMessagesInteractor(context: Context, serverApi: PriravikApi, store: PushMessageStore): PushMessagesInteractor =
        PushMessagesInteractorImpl(context, serverApi, store)

    /**
     * Receives the NotificationsRepositoryImpl bound above as TripBinding.
     */
    @Provides @Singleton
    fun notificationsInteractor(repository: TripBinding, memoryCache: MemoryCache): NotificationsInteractor =
        NotificationsInteractorImpl(repository, memoryCache)

    /**
     * Wraps the single OnboardingRepository.
     */
    @Provides @Singleton
    fun onboardingInteractor(repository: OnboardingRepository): OnboardingInteractor = OnboardingInteractorImpl(repository)

    /**
     * Takes no inputs and is shared app-wide.
     */
    @Provides @Singleton
    fun tripContactsInteractor(): TripContactsInteractor = TripContactsInteractorImpl()

    /**
     * Takes no inputs and is shared app-wide.
     */
    @Provides @Singleton
    fun cancelRepository(): CancelRepository = CancelRepositoryImpl()

    /**
     * orderDeeplinkInteractor is the consumer; addresses come through the server API.
     */
    @Provides @Singleton
    fun addressesInteractor(serverApi: PriravikApi): AddressesInteractor = AddressesInteractorImpl(serverApi)

    /**
     * Order submission needs only the server API.
     */
    @Provides @Singleton
    fun orderSubmitter(serverApi: PriravikApi): OrderSubmitter = OrderSubmitterImpl(serverApi)

    /**
     * Takes no inputs and is shared app-wide.
     */
    @Provides @Singleton
    fun checkOrderInteractor(): CheckOrderInteractor = CheckOrderInteractorImpl()

    /**
     * Analytics combine AppPreferences with the server API.
     */
    @Provides @Singleton
    fun analyticsInteractor(prefs: AppPreferences, serverApi: PriravikApi): AnalyticsInteractor = AnalyticsInteractorImpl(prefs, serverApi)

    /**
     * Phone data is read through session storage.
     */
    @Provides @Singleton
    fun phoneProvider(sessionStorage: SessionStorage): PhoneProvider = PhoneProviderImpl(sessionStorage)

    /**
     * OrderController depends on SessionRepository, the interactor TripRepository, tariffs and
     * favourites; orderDeeplinkInteractor depends on it in turn.
     */
    @Provides @Singleton
    fun orderController(
        checkoutService: CheckoutService,
        serverApi: PriravikApi,
        session: SessionRepository,
        trips: TripRepository,
        tariffs: TariffDataSource,
        favorites: FavoritesInteractor,
        memoryCache: MemoryCache
    ): OrderController = OrderControllerImpl(checkoutService, serverApi, session, trips, tariffs, favorites, memoryCache)

    /**
     * Needs OrderController and AddressesInteractor among its inputs, so neither of those may
     * depend on it.
     */
    @Provides @Singleton
    fun orderDeeplinkInteractor(
        memoryCache: MemoryCache,
        checkoutService: CheckoutService,
        repository: OrderDeeplinkRepository,
        session: SessionRepository,
        orders: OrderController,
        addresses: AddressesInteractor
    ): OrderDeeplinkInteractor = OrderDeeplinkInteractorImpl(memoryCache, checkoutService, repository, session, orders, addresses)

    /**
     * Logout gets both the session repository and the interactor TripRepository.
     */
    @Provides @Singleton
    fun logoutInteractor(serverApi: PriravikApi, session: SessionRepository, trips: TripRepository): LogoutInteractor =
        LogoutInteractorImpl(serverApi, session, trips)

    /**
     * StorageInteractor asks for the FileStorage interface, so changing the storage backend
     * touches only this binding.
     */
    @Provides @Singleton
    fun fileStorage(): FileStorage = FirebaseCloudStorageRepositoryImpl()

    /**
     * Wraps the single FileStorage.
     */
    @Provides @Singleton
    fun storageInteractor(fileStorage: FileStorage): StorageInteractor = StorageInteractorImpl(fileStorage)

    /**
     * Identity handling combines phone auth data, the session repository, file storage and the
     * DebugManager.
     */
    @Provides @Singleton
    fun identityInteractor(
        phoneAuthRepository: PhoneAuthRepository,
        session: SessionRepository,
        storage: StorageInteractor,
        debugManager: DebugManager
    ): IdentityInteractor = IdentityInteractorImpl(phoneAuthRepository, session, storage, debugManager)

    /**
     * ShortcutsCreator is concrete, so it is provided as itself; sessionRepository is its consumer
     * here.
     */
    @Provides @Singleton
    fun shortcutsCreator(context: Context): ShortcutsCreator = ShortcutsCreator(context)

    /**
     * SessionRepository is AuthInteractorImpl, built from twenty-four inputs passed positionally
     * in the order its constructor declares. Several bindings above depend on SessionRepository,
     * so no input listed here may itself require SessionRepository, directly or through another
     * binding, or Dagger fails with a dependency cycle.
     */
    @Provides @Singleton
    fun sessionRepository(
        context: Context,
        analytics: UserInfoReporter,
        serverApi: PriravikApi,
        hostManager: HostsRepository,
        sessionStorage: SessionStorage,
        accountStateHolder: AccountStateHolder,
        userPreferencesCache: UserPreferencesCache,
        webSocketService: WebSocketService,
        prefs: AppPreferences,
        pictureCache: PictureCache,
        tickets: TicketsInteractor,
        settings: SettingsInteractor,
        profile: ProfileEditor,
        loginTracker: LoginTracker,
        notificationCenter: NotificationCenter,
        favorites: FavoritesInteractor,
        shortcutsCreator: ShortcutsCreator,
        tariffs: TariffDataSource,
        payments: PaymentMethodRepository,
        menu: TripsUpdateService,
        cities: CityInteractor,
        getString: GetStringFromRemoteConfigUseCase,
        getBoolean: GetBooleanFromRemoteConfigUseCase,
        getObject: GetObjectFromRemoteConfigUseCase
    ): SessionRepository = AuthInteractorImpl(
        context, analytics, serverApi, hostManager, sessionStorage, accountStateHolder, userPreferencesCache, webSocketService,
        prefs, pictureCache, tickets, settings, profile, loginTracker, notificationCenter, favorites, shortcutsCreator, tariffs,
        payments, menu, cities, getString, getBoolean, getObject
    )
}
