/*
 * Builds the app's analytics trackers for Dagger, one @Provides method per bound interface. Most
 * providers wrap the shared AnalyticsSink, and many also take GetOrderUidUseCase, the
 * MemoryCache-backed TripNameLookup from createTripNameLookup, or both. Dagger resolves every
 * parameter from the component graph, so some providers feed others: createProfileAnalytics
 * supplies createCountryLoginAnalytics, and createPushAnalytics supplies createStartupAnalytics.
 * None of the methods carries a scope annotation, so Dagger calls a provider again for each
 * injection and callers do not share tracker instances. The one non-tracker binding is the
 * EventProcessor built from a fixed set of two parameter keys.
 */
package app.di

import dagger.Module
import dagger.Provides

import analytics.AnalyticsSink
import analytics.EventProcessor
import analytics.LoginTracker
import analytics.ParamsFilter
import app.analytics.AccessPermissionAnalytics
import app.analytics.AccessPermissionTracker
import app.analytics.AddressPanelAnalytics
import app.analytics.AddressPanelTracker
import app.analytics.AddressSearchAnalyticsTracker
import app.analytics.AddressSearchCallbacks
import app.analytics.AppIconListener
import app.analytics.AppIconTracker
import app.analytics.ArrearsAnalytics
import app.analytics.ArrearsAnalyticsImpl
import app.analytics.BlockedRegionAnalytics
import app.analytics.BlockedRegionAnalyticsImpl
import app.analytics.ChatAnalytics
import app.analytics.ChatTracker
import app.analytics.CityPickerAnalytics
import app.analytics.CityPickerTracker
import app.analytics.ConfirmAnalytics
import app.analytics.ConfirmAnalyticsImpl
import app.analytics.ConfirmCpfAnalytics
import app.analytics.ContactOptionAnalytics
import app.analytics.ContactOptionAnalyticsImpl
import app.analytics.CountryLoginAnalytics
import app.analytics.CountryLoginAnalyticsImpl
import app.analytics.EditTripAnalytics
import app.analytics.EditTripAnalyticsImpl
import app.analytics.ForfeitAnalytics
import app.analytics.ForfeitTracker
import app.analytics.GoOutAnalytics
import app.analytics.GoOutAnalyticsImpl
import app.analytics.IdentityAnalyticsImpl
import app.analytics.IntroAnalytics
import app.analytics.IntroAnalyticsImpl
import app.analytics.KasproAnalytics
import app.analytics.KasproAnalyticsImpl
import app.analytics.LoginAnalytics
import app.analytics.CodeEntryPresenter
import app.analytics.LoginAnalyticsTracker
import app.analytics.MainMenuAnalytics
import app.analytics.MainMenuCallbacks
import app.analytics.MainScreenAnalytics
import app.analytics.MapNavigationAnalytics
import app.analytics.MapNavigationTracker
import app.analytics.BrariTixAnalytics
import app.analytics.BrariTixTracker
import app.analytics.BrariTixAnalyticsImpl
import app.analytics.BrariTixCallbacks
import app.analytics.MenuEventListener
import app.analytics.MenuEventTracker
import app.analytics.NotificationAnalytics
import app.analytics.NotificationAnalytics2
import app.analytics.DriverNotificationAnalytics
import app.analytics.NotificationAnalyticsImpl
import app.analytics.OrderAnalytics
import app.analytics.OrderAnalyticsImpl
import app.analytics.OrderAnalyticsTracker
import app.analytics.OrderCancelEditAnalytics
import app.analytics.RideActionTracker
import app.analytics.OrderEvents
import app.analytics.OrderPanelAnalytics
import app.analytics.OrderPanelTracker
import app.analytics.OrderPresenter
import app.analytics.OrderScreenEvents
import app.analytics.OrderScreenView
import app.analytics.PaymentMethodsAnalytics
import app.analytics.PaymentMethodsTracker
import app.analytics.PermissionAnalytics
import app.analytics.PhoneInputAnalytics
import app.analytics.PhoneInputCallbacks
import app.analytics.PromoAnalytics
import app.analytics.PromoCodeAnalyticsImpl
import app.analytics.ProfileAnalytics
import app.analytics.ProfileAnalyticsImpl
import app.analytics.PushAnalytics
import app.analytics.PushAnalyticsImpl
import app.analytics.ReplenishAnalytics
import app.analytics.ReplenishAnalyticsImpl
import app.analytics.ResultCallback
import app.analytics.SocketAnalyticsTracker
import app.analytics.SpeedUpAnalytics
import app.analytics.SpeedUpAnalyticsImpl
import app.analytics.StartupAnalytics
import app.analytics.TariffAnalytics
import app.analytics.TariffAnalyticsTracker
import app.analytics.TemplateAnalytics
import app.analytics.TemplateAnalyticsTracker
import app.analytics.TripWaitAnalytics
import app.analytics.TripWaitAnalyticsImpl
import app.analytics.UserInfoReporter
import app.analytics.UserInfoReporterImpl
import app.analytics.WebViewAnalytics
import app.analytics.WebViewCallbacks
import app.analytics.CodeEntryView
import app.cache.MemoryCache
import app.debug.DebugManager
import app.interactor.PaymentMethodRepository
import app.network.NetworkManager
import app.prefs.AppPreferences
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.repository.PhoneAuthRepository
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup
import com.priravik.priravik.feature.joint_trip.GDriveSearchAnalytics
import com.priravik.priravik.feature.joint_trip.JointTripAnalytics
import com.priravik.priravik.feature.joint_trip.JointTripEvents
import com.priravik.priravik.feature.joint_trip.JointTripListener
import com.priravik.priravik.feature.joint_trip.JointTripTracker
import com.priravik.priravik.feature.joint_trip.JointTripTrackerImpl

/**
 * Фабрика для создания аналитических компонентов.
 */
@Module
object AnalyticsFactory {
    
    /** The trip uid lookup the trip analytics share; it reads the trips kept in memory. */
    @Provides
    fun createTripNameLookup(memoryCache: MemoryCache): TripNameLookup = TripNameLookup(memoryCache)

    /**
     * Создать MenuEventTracker
     */
    @Provides
    fun createMenuEventTracker(analytics: AnalyticsSink): MenuEventListener {
        // Dagger binds the result under MenuEventListener, not under MenuEventTracker, and the
        // tracker is built from the sink alone with no uid source.
        return MenuEventTracker(analytics)
    }
    
    /**
     * Создать OrderPanelTracker
     */
    @Provides
    fun createOrderPanelTracker(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase
    ): OrderPanelTracker {
        // Bound under OrderPanelTracker, the interface type, so swapping OrderPanelAnalytics for
        // another implementation only needs this line to change. It takes the order uid source but
        // not the trip lookup.
        return OrderPanelAnalytics(analytics, getOrderUidUseCase)
    }
    
    /**
     * Создать MapNavigationTracker
     */
    @Provides
    fun createMapNavigationTracker(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase
    ): MapNavigationTracker {
        // MapNavigationAnalytics is exposed as MapNavigationTracker and gets the order uid source.
        // The RideActionTracker from createMapNavigationAnalytics is a separate binding.
        return MapNavigationAnalytics(analytics, getOrderUidUseCase)
    }
    
    /**
     * Создать TemplateAnalyticsTracker
     */
    @Provides
    fun createTemplateAnalyticsTracker(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase
    ): TemplateAnalytics {
        // Here the names are reversed compared with most providers: the interface is
        // TemplateAnalytics and the implementation is TemplateAnalyticsTracker. It takes the sink
        // plus the order uid source.
        return TemplateAnalyticsTracker(analytics, getOrderUidUseCase)
    }
    
    /**
     * Создать ForfeitTracker (ForfeitAnalytics)
     */
    @Provides
    fun createForfeitAnalyticsTracker(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): ForfeitTracker {
        // Only the trip uid lookup is supplied here, so ForfeitAnalytics gets no order uid source.
        return ForfeitAnalytics(analytics, getTripUidUseCase)
    }
    
    /**
     * Создать OrderAnalytics (OrderAnalyticsImpl)
     */
    @Provides
    fun createOrderAnalytics(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): OrderAnalytics {
        // Dagger binds this instance under OrderAnalytics, and OrderAnalyticsImpl is constructed
        // from the sink alone.
        return OrderAnalyticsImpl(analytics)
    }
    
    /**
     * Создать PaymentMethodsTracker (PaymentMethodsAnalytics)
     */
    @Provides
    fun createPaymentMethodsAnalytics(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): PaymentMethodsTracker {
        // Arguments go in the order sink, order uid source, trip lookup. TariffAnalyticsTracker,
        // ContactOptionAnalyticsImpl, AddressSearchAnalyticsTracker and BrariTixTracker are built
        // with the same order.
        return PaymentMethodsAnalytics(analytics, getOrderUidUseCase, getTripUidUseCase)
    }
    
    /**
     * Создать NotificationAnalytics (NotificationAnalyticsImpl)
     */
    @Provides
    fun createNotificationAnalytics(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): NotificationAnalytics {
        // DriverNotificationAnalytics is exposed as NotificationAnalytics and gets the trip
        // lookup, so it can resolve trips held in MemoryCache. NotificationAnalytics2 is a
        // separate binding with no lookup.
        return DriverNotificationAnalytics(analytics, getTripUidUseCase)
    }
    
    /**
     * Создать ChatTracker (ChatAnalytics)
     */
    @Provides
    fun createChatAnalyticsTracker(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): ChatTracker {
        // ChatAnalytics is bound under ChatTracker with the trip lookup only. Chat events
        // therefore have a trip uid source but no order uid source from this module.
        return ChatAnalytics(analytics, getTripUidUseCase)
    }
    
    /**
     * Создать SpeedUpAnalytics
     */
    @Provides
    fun createSpeedUpAnalytics(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): SpeedUpAnalytics {
        // SpeedUpAnalyticsImpl takes the sink and the trip lookup. Each injection gets a fresh
        // instance because the provider is unscoped.
        return SpeedUpAnalyticsImpl(analytics, getTripUidUseCase)
    }
    
    /**
     * Создать RevenueCurrencyFilter (ParamsFilter для REVENUE и CURRENCY)
     */
    @Provides
    fun createRevenueCurrencyFilter(): EventProcessor {
        // setOf builds a Set, so exactly the two keys "REVENUE" and "CURRENCY" reach ParamsFilter,
        // and a repeated key would collapse. Because the binding is unqualified, Dagger allows
        // only one EventProcessor binding per component. A second unqualified EventProcessor
        // provider would fail as a duplicate binding.
        return ParamsFilter(setOf("REVENUE", "CURRENCY"))
    }

    /**
     * Создать TripWaitAnalytics
     */
    @Provides
    fun createTripWaitAnalytics(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): TripWaitAnalytics {
        // TripWaitAnalyticsImpl gets the trip lookup but no order uid source.
        return TripWaitAnalyticsImpl(analytics, getTripUidUseCase)
    }

    /**
     * Создать MainScreenAnalytics (OrderAnalyticsTracker)
     */
    @Provides
    fun createMainScreenAnalytics(
        analytics: AnalyticsSink,
        filter: LoginTracker
    ): MainScreenAnalytics {
        // Returned as MainScreenAnalytics. The parameter named filter is a LoginTracker resolved
        // from outside this module. createOrderPresenter passes the same kind of LoginTracker to
        // OrderPresenter.
        return OrderAnalyticsTracker(analytics, filter)
    }

    /**
     * Создать MainMenuAnalytics
     */
    @Provides
    fun createMainMenuAnalytics(
        analytics: AnalyticsSink,
        debugManager: DebugManager,
        memoryCache: MemoryCache,
        getOrderUidUseCase: GetOrderUidUseCase
    ): MainMenuCallbacks {
        // MainMenuAnalytics receives DebugManager and MemoryCache directly instead of through
        // TripNameLookup, plus the order uid source. That makes it the widest constructor among
        // the providers here.
        return MainMenuAnalytics(analytics, debugManager, memoryCache, getOrderUidUseCase)
    }

    /**
     * Создать UserInfoReporter
     */
    @Provides
    fun createUserInfoReporter(
        analytics: AnalyticsSink,
        debugManager: DebugManager
    ): UserInfoReporter {
        // UserInfoReporterImpl is built from the sink and DebugManager, and the result is exposed
        // as UserInfoReporter.
        return UserInfoReporterImpl(analytics, debugManager)
    }

    /**
     * Создать PhoneInputAnalytics
     */
    @Provides
    fun createPhoneInputAnalytics(
        analytics: AnalyticsSink
    ): PhoneInputCallbacks {
        // PhoneInputAnalytics is bound under PhoneInputCallbacks and needs only the sink.
        return PhoneInputAnalytics(analytics)
    }

    /**
     * Создать ProfileAnalytics
     */
    @Provides
    fun createProfileAnalytics(
        analytics: AnalyticsSink
    ): ProfileAnalytics {
        // Besides direct injection, this binding satisfies the ProfileAnalytics parameter of
        // createCountryLoginAnalytics. Because the provider is unscoped, that consumer gets its
        // own ProfileAnalyticsImpl instance.
        return ProfileAnalyticsImpl(analytics)
    }

    /**
     * Создать PromoCodeAnalytics
     */
    @Provides
    fun createPromoCodeAnalytics(
        analytics: AnalyticsSink
    ): PromoAnalytics {
        // PromoCodeAnalyticsImpl is exposed under PromoAnalytics and uses the sink alone.
        return PromoCodeAnalyticsImpl(analytics)
    }

    /**
     * Создать IntroAnalytics
     */
    @Provides
    fun createIntroAnalytics(
        analytics: AnalyticsSink
    ): IntroAnalytics {
        // IntroAnalyticsImpl takes only the sink and is bound under IntroAnalytics.
        return IntroAnalyticsImpl(analytics)
    }

    /**
     * Создать AppIconTracker
     */
    @Provides
    fun createAppIconTracker(
        analytics: AnalyticsSink
    ): AppIconListener {
        // AppIconTracker is bound under AppIconListener, so injection points ask for the listener
        // type.
        return AppIconTracker(analytics)
    }

    /**
     * Создать CodeEntryView (LoginAnalytics2)
     */
    @Provides
    fun createLoginAnalytics2(
        analytics: AnalyticsSink
    ): CodeEntryView {
        // Returns CodeEntryPresenter typed as CodeEntryView. The LoginAnalytics type comes from
        // createLoginAnalyticsTracker.
        return CodeEntryPresenter(analytics)
    }

    /**
     * Создать OrderScreenEvents (IdentityAnalyticsImpl)
     */
    @Provides
    fun createIdentityAnalytics(
        analytics: AnalyticsSink,
        identityRepository: PhoneAuthRepository
    ): OrderScreenEvents {
        // The PhoneAuthRepository, passed under the name identityRepository, is the only
        // repository given to a tracker here apart from the PaymentMethodRepository in
        // createArrearsAnalytics. The result is bound as OrderScreenEvents.
        return IdentityAnalyticsImpl(analytics, identityRepository)
    }

    /**
     * Создать OrderScreenView (OrderPresenter)
     */
    @Provides
    fun createOrderPresenter(
        analytics: AnalyticsSink,
        filter: LoginTracker,
        getOrderUidUseCase: GetOrderUidUseCase
    ): OrderScreenView {
        // OrderPresenter is bound under OrderScreenView and combines the sink, the LoginTracker
        // and the order uid source.
        return OrderPresenter(analytics, filter, getOrderUidUseCase)
    }

    /**
     * Создать LoginAnalytics (LoginAnalyticsTracker)
     */
    @Provides
    fun createLoginAnalyticsTracker(
        analytics: AnalyticsSink
    ): LoginAnalytics {
        // LoginAnalyticsTracker is exposed as LoginAnalytics. It is a separate instance from the
        // CodeEntryPresenter bound under CodeEntryView, even though both take only the sink.
        return LoginAnalyticsTracker(analytics)
    }

    /**
     * Создать CountryLoginAnalytics (CountryLoginAnalyticsImpl)
     */
    @Provides
    fun createCountryLoginAnalytics(
        analytics: AnalyticsSink,
        profileAnalytics: ProfileAnalytics
    ): CountryLoginAnalytics {
        // Dagger fills profileAnalytics by calling createProfileAnalytics, so building this object
        // also builds a ProfileAnalyticsImpl. Both end up writing to the same kind of
        // AnalyticsSink.
        return CountryLoginAnalyticsImpl(analytics, profileAnalytics)
    }

    /**
     * Создать PushAnalytics (PushAnalyticsImpl)
     */
    @Provides
    fun createPushAnalytics(
        analytics: AnalyticsSink
    ): PushAnalytics {
        // Besides direct injection, this binding is the PushAnalytics that createStartupAnalytics
        // receives under the name notificationAnalytics.
        return PushAnalyticsImpl(analytics)
    }

    /**
     * Создать BrariTixAnalytics (BrariTixAnalyticsImpl)
     */
    @Provides
    fun createBrariTixAnalytics(
        analytics: AnalyticsSink
    ): BrariTixAnalytics {
        // Bound under BrariTixAnalytics. This is a separate object from the BrariTixTracker behind
        // BrariTixCallbacks, so the two types share no instance through this module.
        return BrariTixAnalyticsImpl(analytics)
    }

    /**
     * Создать BrariTixCallbacks (BrariTixAnalytics2)
     */
    @Provides
    fun createBrariTixAnalytics2(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): BrariTixCallbacks {
        // BrariTixTracker is typed BrariTixCallbacks and needs both uid use cases, while the
        // BrariTixAnalyticsImpl from createBrariTixAnalytics needs only the sink.
        return BrariTixTracker(analytics, getOrderUidUseCase, getTripUidUseCase)
    }

    /**
     * Создать OrderEvents (ConfirmCpfAnalytics)
     */
    @Provides
    fun createPermissionAnalytics(
        analytics: AnalyticsSink
    ): OrderEvents {
        // ConfirmCpfAnalytics is bound under OrderEvents and built from the sink alone.
        return ConfirmCpfAnalytics(analytics)
    }

    /**
     * Создать EditTripAnalytics (EditTripAnalyticsImpl)
     */
    @Provides
    fun createEditTripAnalytics(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): EditTripAnalytics {
        // EditTripAnalyticsImpl receives the trip lookup but no order uid source.
        return EditTripAnalyticsImpl(analytics, getTripUidUseCase)
    }

    /**
     * Создать SocketAnalytics
     */
    @Provides
    fun createSocketAnalytics(
        analytics: AnalyticsSink,
        getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase
    ): ResultCallback {
        // Returns SocketAnalyticsTracker typed as ResultCallback, so callers see only the callback
        // interface.
        return SocketAnalyticsTracker(analytics, getIntFromRemoteConfigUseCase)
    }

    /**
     * Создать PermissionAnalytics (StartupAnalytics)
     */
    @Provides
    fun createStartupAnalytics(
        analytics: AnalyticsSink,
        prefs: AppPreferences,
        notificationAnalytics: PushAnalytics
    ): PermissionAnalytics {
        // StartupAnalytics depends on AppPreferences and on the PushAnalytics built by
        // createPushAnalytics, so constructing it also builds a PushAnalyticsImpl. The result is
        // bound as PermissionAnalytics.
        return StartupAnalytics(analytics, prefs, notificationAnalytics)
    }

    /**
     * Создать AccessPermissionTracker (AccessPermissionAnalytics)
     */
    @Provides
    fun createAccessPermissionAnalytics(
        analytics: AnalyticsSink
    ): AccessPermissionTracker {
        // AccessPermissionAnalytics is bound under AccessPermissionTracker with only the sink.
        return AccessPermissionAnalytics(analytics)
    }

    /**
     * Создать NotificationAnalytics2 (NotificationAnalyticsImpl)
     */
    @Provides
    fun createNotificationAnalytics2(
        analytics: AnalyticsSink
    ): NotificationAnalytics2 {
        // A separate object from the DriverNotificationAnalytics that createNotificationAnalytics
        // builds.
        return NotificationAnalyticsImpl(analytics)
    }

    /**
     * Создать TariffAnalytics (TariffAnalyticsTracker)
     */
    @Provides
    fun createTariffAnalyticsTracker(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): TariffAnalytics {
        // TariffAnalyticsTracker gets both uid sources, so it can tie tariff events to an order
        // uid from GetOrderUidUseCase or to a trip uid from TripNameLookup.
        return TariffAnalyticsTracker(analytics, getOrderUidUseCase, getTripUidUseCase)
    }

    /**
     * Создать ConfirmAnalytics (ConfirmAnalyticsImpl)
     */
    @Provides
    fun createConfirmAnalytics(
        analytics: AnalyticsSink
    ): ConfirmAnalytics {
        // ConfirmAnalyticsImpl is built from the sink alone and exposed as ConfirmAnalytics.
        return ConfirmAnalyticsImpl(analytics)
    }

    /**
     * Создать ContactOptionAnalytics (ContactOptionAnalyticsImpl)
     */
    @Provides
    fun createContactOptionAnalytics(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): ContactOptionAnalytics {
        // ContactOptionAnalyticsImpl takes both uid sources in the shared order of sink, order,
        // trip.
        return ContactOptionAnalyticsImpl(analytics, getOrderUidUseCase, getTripUidUseCase)
    }

    /**
     * Создать WebViewCallbacks (WebViewAnalytics)
     */
    @Provides
    fun createWebViewAnalytics(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): WebViewCallbacks {
        // WebViewAnalytics is bound under WebViewCallbacks and constructed from the sink alone.
        return WebViewAnalytics(analytics)
    }

    /**
     * Создать GoOutAnalytics
     */
    @Provides
    fun createGoOutAnalytics(
        analytics: AnalyticsSink,
        getTripUidUseCase: TripNameLookup
    ): GoOutAnalytics {
        // GoOutAnalyticsImpl takes the sink and the trip lookup, and the result is exposed under
        // GoOutAnalytics.
        return GoOutAnalyticsImpl(analytics, getTripUidUseCase)
    }

    /**
     * Создать CityPickerAnalytics
     */
    @Provides
    fun createCityPickerAnalytics(
        analytics: AnalyticsSink
    ): CityPickerTracker {
        // CityPickerAnalytics is bound under CityPickerTracker and needs only the sink.
        return CityPickerAnalytics(analytics)
    }

    /**
     * Создать RideActionTracker (OrderCancelEditAnalytics)
     */
    @Provides
    fun createMapNavigationAnalytics(
        analytics: AnalyticsSink,
        networkManager: NetworkManager
    ): RideActionTracker {
        // Returns OrderCancelEditAnalytics typed as RideActionTracker. A MapNavigationTracker
        // comes from createMapNavigationTracker, not from here.
        return OrderCancelEditAnalytics(analytics, networkManager)
    }

    /**
     * Создать JointTripListener (GDriveSearchAnalytics)
     */
    @Provides
    fun createCountryLoginAnalytics2(
        analytics: AnalyticsSink
    ): JointTripListener {
        // GDriveSearchAnalytics, from the joint-trip package, is bound under JointTripListener. It
        // is one of three joint-trip bindings here, each under a different interface.
        return GDriveSearchAnalytics(analytics)
    }

    /**
     * Создать JointTripAnalytics (JointTripAnalytics)
     */
    @Provides
    fun createJointTripAnalytics(
        analytics: AnalyticsSink
    ): JointTripEvents {
        // JointTripAnalytics is exposed as JointTripEvents. It is a separate instance from the
        // JointTripListener and JointTripTracker bindings.
        return JointTripAnalytics(analytics)
    }

    /**
     * Создать JointTripTracker (JointTripTrackerImpl)
     */
    @Provides
    fun createJointTripTracker(
        analytics: AnalyticsSink
    ): JointTripTracker {
        // JointTripTrackerImpl is bound under JointTripTracker with only the sink, completing the
        // three joint-trip bindings.
        return JointTripTrackerImpl(analytics)
    }

    /**
     * Создать ArrearsAnalytics (ArrearsAnalyticsImpl)
     */
    @Provides
    fun createArrearsAnalytics(
        analytics: AnalyticsSink,
        paymentsInteractor: PaymentMethodRepository
    ): ArrearsAnalytics {
        // ArrearsAnalyticsImpl is given the PaymentMethodRepository under the name
        // paymentsInteractor, alongside the sink.
        return ArrearsAnalyticsImpl(analytics, paymentsInteractor)
    }

    /**
     * Создать ReplenishAnalytics (ReplenishAnalyticsImpl)
     */
    @Provides
    fun createReplenishAnalytics(
        analytics: AnalyticsSink
    ): ReplenishAnalytics {
        // ReplenishAnalyticsImpl takes only the sink and is bound under ReplenishAnalytics.
        return ReplenishAnalyticsImpl(analytics)
    }

    /**
     * Создать BlockedRegionAnalytics (BlockedRegionAnalyticsImpl)
     */
    @Provides
    fun createBlockedRegionAnalytics(
        analytics: AnalyticsSink
    ): BlockedRegionAnalytics {
        // BlockedRegionAnalyticsImpl takes only the sink and is exposed as BlockedRegionAnalytics.
        return BlockedRegionAnalyticsImpl(analytics)
    }

    /**
     * Создать AddressPanelTracker (AddressPanelAnalytics)
     */
    @Provides
    fun createAddressPanelAnalytics(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase
    ): AddressPanelTracker {
        // AddressPanelAnalytics is bound under AddressPanelTracker with the order uid source but
        // no trip lookup.
        return AddressPanelAnalytics(analytics, getOrderUidUseCase)
    }


    /**
     * Создать KasproAnalytics (KasproAnalyticsImpl)
     */
    @Provides
    fun createKasproAnalytics(
        analytics: AnalyticsSink
    ): KasproAnalytics {
        // KasproAnalyticsImpl is built from the sink alone and bound under KasproAnalytics.
        return KasproAnalyticsImpl(analytics)
    }

    /**
     * Создать AddressSearchCallbacks (AddressSearchAnalyticsTracker)
     */
    @Provides
    fun createAddressSearchAnalyticsTracker(
        analytics: AnalyticsSink,
        getOrderUidUseCase: GetOrderUidUseCase,
        getTripUidUseCase: TripNameLookup
    ): AddressSearchCallbacks {
        // AddressSearchAnalyticsTracker is exposed as AddressSearchCallbacks and gets both uid
        // sources in the shared order of sink, order, trip.
        return AddressSearchAnalyticsTracker(analytics, getOrderUidUseCase, getTripUidUseCase)
    }
}
