/*
 * Feeds Hilt's view-model multibindings for view models that HiltViewModelFactory builds.
 * HiltViewModelKeys adds each class to the key set with the value true, marking it as one the
 * factory should build. HiltViewModelBindings adds, under the same ClassKey, how to build it:
 * either by taking the instance Dagger already makes for the class, or by calling its constructor
 * with dependencies from the graph. Every class keyed in the first module has a binding in the
 * second, and a new view model needs an entry in both. These providers add no scope, so the
 * ViewModelStore, not Dagger, keeps each instance alive for its screen.
 */
package com.priravik.priravik.di

import androidx.lifecycle.ViewModel
import app.analytics.CodeEntryView
import app.analytics.TemplateAnalytics
import app.interactor.FavoritesInteractor
import app.interactor.LogoutInteractor
import app.interactor.OrderSubmitter
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.neworder.NewOrderController
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import cache.MemoryCache
import network.NetworkManager
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.feedback.bindtrip.BindTripViewModel
import com.priravik.priravik.feature.login.LoginCodeViewModel
import com.priravik.priravik.feature.login.LoginViewModel
import com.priravik.priravik.feature.options.additional.AdditionalOptionsViewModel
import com.priravik.priravik.feature.payments.account.details.PaymentDetailsViewModel
import com.priravik.priravik.feature.payments.account.replenish.ReplenishAccountViewModel
import com.priravik.priravik.feature.premium.PremiumDetailsViewModel
import com.priravik.priravik.feature.premium.PremiumProgramViewModel
import com.priravik.priravik.feature.profile.ProfileActivityViewModel
import com.priravik.priravik.feature.profile.ProfileFragmentViewModel
import com.priravik.priravik.feature.template.EditFavoriteAddressViewModel
import com.priravik.priravik.feature.trip.call.CallMethodsViewModel
import com.priravik.priravik.feature.map.OrderMapViewModel
import com.priravik.priravik.feature.order.CreateOrderFlowViewModel
import com.priravik.priravik.feature.order.OrderJointTripsViewModel
import com.priravik.priravik.feature.order.OrderPanelViewModel
import com.priravik.priravik.feature.route.OrderRoutePointsViewModel
import com.priravik.priravik.feature.order.OrderTariffsViewModel
import com.priravik.priravik.feature.order.rent_car_agreement.RentCarAgreementViewModel
import com.priravik.priravik.feature.order_service.OrderServiceViewModel
import com.priravik.priravik.feature.payments.panel.PaymentMethodsViewModel
import com.priravik.priravik.feature.payments.account.PaymentAccountViewModel
import app.interactor.CityInteractor
import app.interactor.JointTripInteractor
import app.interactor.LocationSink
import app.interactor.OnboardingInteractor
import app.interactor.OrderController
import app.interactor.ProfileApi
import app.interactor.TripInteractor
import app.interactor.TripRepository
import app.interactor.TripsInteractor
import app.remoteconfig.EnumRemoteConfigUseCase
import app.repository.CalculateRepository
import app.repository.ValueStore
import com.priravik.priravik.feature.edittrip.EditTripTariffsViewModel
import com.priravik.priravik.feature.edittrip.EditTripViewModel
import com.priravik.priravik.feature.joint_trip.JointTripViewModel
import com.priravik.priravik.feature.joint_trip.ResultsJointTripViewModel
import com.priravik.priravik.feature.joint_trip.SearchJointTripViewModel
import com.priravik.priravik.feature.route.TripRoutePointsViewModel
import com.priravik.priravik.feature.payments.account.history.PaymentHistoryViewModel
import com.priravik.priravik.feature.identity.IdentityViewModel
import android.content.Context
import app.interactor.ImageTextRecognizerImpl
import app.interactor.StorageInteractor
import app.repository.PhoneAuthRepository
import debug.DebugManager
import dagger.Module
import dagger.Provides
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap

/**
 * The view models HiltViewModelFactory builds for the injected screens that get them through
 * `by viewModels()`: their keys (activity-retained component), which the screens' factories check,
 * and how each is made (view-model component). A view model missing here falls back to the default
 * factory, which only knows no-argument and SavedStateHandle constructors.
 */
@Module
object HiltViewModelKeys {
    /**
     * The key marks the class, and true only fills the map entry's value. Adding the same ClassKey
     * twice to this map is a Dagger compile-time error.
     */
    @Provides @IntoMap @ClassKey(LoginViewModel::class) @HiltViewModelMap.KeySet
    fun loginViewModel(): Boolean = true

    /**
     * Paired with callMethodsViewModel in HiltViewModelBindings, which passes through the graph's
     * own CallMethodsViewModel.
     */
    @Provides @IntoMap @ClassKey(CallMethodsViewModel::class) @HiltViewModelMap.KeySet
    fun callMethodsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(BindTripViewModel::class) @HiltViewModelMap.KeySet
    fun bindTripViewModel(): Boolean = true

    /**
     * ProfileActivityViewModel and ProfileFragmentViewModel are keyed separately, and each is
     * constructed differently below.
     */
    @Provides @IntoMap @ClassKey(ProfileActivityViewModel::class) @HiltViewModelMap.KeySet
    fun profileActivityViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(ProfileFragmentViewModel::class) @HiltViewModelMap.KeySet
    fun profileFragmentViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(PremiumDetailsViewModel::class) @HiltViewModelMap.KeySet
    fun premiumDetailsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(PremiumProgramViewModel::class) @HiltViewModelMap.KeySet
    fun premiumProgramViewModel(): Boolean = true

    /**
     * Its binding constructs the view model from the session repository, the favorites interactor
     * and TemplateAnalytics.
     */
    @Provides @IntoMap @ClassKey(EditFavoriteAddressViewModel::class) @HiltViewModelMap.KeySet
    fun editFavoriteAddressViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(PaymentDetailsViewModel::class) @HiltViewModelMap.KeySet
    fun paymentDetailsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(ReplenishAccountViewModel::class) @HiltViewModelMap.KeySet
    fun replenishAccountViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(AdditionalOptionsViewModel::class) @HiltViewModelMap.KeySet
    fun additionalOptionsViewModel(): Boolean = true

    /**
     * The order-flow view models are all keyed from here through PaymentMethodsViewModel. Below,
     * all of them pass through the graph's instance except PaymentMethodsViewModel, which is
     * constructed explicitly.
     */
    @Provides @IntoMap @ClassKey(OrderMapViewModel::class) @HiltViewModelMap.KeySet
    fun orderMapViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(CreateOrderFlowViewModel::class) @HiltViewModelMap.KeySet
    fun createOrderFlowViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(OrderJointTripsViewModel::class) @HiltViewModelMap.KeySet
    fun orderJointTripsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(OrderPanelViewModel::class) @HiltViewModelMap.KeySet
    fun orderPanelViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(OrderRoutePointsViewModel::class) @HiltViewModelMap.KeySet
    fun orderRoutePointsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(OrderTariffsViewModel::class) @HiltViewModelMap.KeySet
    fun orderTariffsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(RentCarAgreementViewModel::class) @HiltViewModelMap.KeySet
    fun rentCarAgreementViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(OrderServiceViewModel::class) @HiltViewModelMap.KeySet
    fun orderServiceViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(PaymentMethodsViewModel::class) @HiltViewModelMap.KeySet
    fun paymentMethodsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(PaymentAccountViewModel::class) @HiltViewModelMap.KeySet
    fun paymentAccountViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(LoginCodeViewModel::class) @HiltViewModelMap.KeySet
    fun loginCodeViewModel(): Boolean = true

    /**
     * The three main-tab view models are named in full, and their bindings construct them
     * explicitly.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.trips.TripsViewModel::class) @HiltViewModelMap.KeySet
    fun tripsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.favorites.FavoritesViewModel::class) @HiltViewModelMap.KeySet
    fun favoritesViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.menu.MenuViewModel::class) @HiltViewModelMap.KeySet
    fun menuViewModel(): Boolean = true

    /**
     * EditTripViewModel, TripRoutePointsViewModel and EditTripTariffsViewModel form the edit-trip
     * set, which shares one ValueStore in the bindings below.
     */
    @Provides @IntoMap @ClassKey(EditTripViewModel::class) @HiltViewModelMap.KeySet
    fun editTripViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(TripRoutePointsViewModel::class) @HiltViewModelMap.KeySet
    fun tripRoutePointsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(EditTripTariffsViewModel::class) @HiltViewModelMap.KeySet
    fun editTripTariffsViewModel(): Boolean = true

    /**
     * The joint-trip view models are keyed here and constructed explicitly below.
     */
    @Provides @IntoMap @ClassKey(JointTripViewModel::class) @HiltViewModelMap.KeySet
    fun jointTripViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(SearchJointTripViewModel::class) @HiltViewModelMap.KeySet
    fun searchJointTripViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(ResultsJointTripViewModel::class) @HiltViewModelMap.KeySet
    fun resultsJointTripViewModel(): Boolean = true
    /**
     * NotificationsViewModel is built below from the memory cache and the two notification
     * interactors.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.notifications.NotificationsViewModel::class) @HiltViewModelMap.KeySet
    fun notificationsViewModel(): Boolean = true

    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.other.web.WebViewViewModel::class) @HiltViewModelMap.KeySet
    fun webViewViewModel(): Boolean = true
    /**
     * Its binding creates a fresh ImageTextRecognizerImpl for each IdentityViewModel it builds.
     */
    @Provides @IntoMap @ClassKey(IdentityViewModel::class) @HiltViewModelMap.KeySet
    fun identityViewModel(): Boolean = true

    /**
     * A class added after this one needs its own pair of entries: one here and one in
     * HiltViewModelBindings.
     */
    @Provides @IntoMap @ClassKey(PaymentHistoryViewModel::class) @HiltViewModelMap.KeySet
    fun paymentHistoryViewModel(): Boolean = true
}

/**
 * This module supplies the other half of each pair, so each ClassKey must equal its key in
 * HiltViewModelKeys. Declaring the return type as ViewModel puts every entry into the one map of
 * ViewModel values, rather than into maps of concrete types.
 */
@Module
object HiltViewModelBindings {
    /**
     * Pass-through: Dagger supplies LoginViewModel from its own binding, and this method only
     * re-types it as ViewModel. Its dependencies are therefore set where that binding is declared,
     * not here.
     */
    @Provides @IntoMap @ClassKey(LoginViewModel::class) @HiltViewModelMap
    fun loginViewModel(viewModel: LoginViewModel): ViewModel = viewModel

    /**
     * Pass-through, like loginViewModel.
     */
    @Provides @IntoMap @ClassKey(CallMethodsViewModel::class) @HiltViewModelMap
    fun callMethodsViewModel(viewModel: CallMethodsViewModel): ViewModel = viewModel

    /**
     * Also a pass-through, so BindTripViewModel's dependencies come from its own binding.
     */
    @Provides @IntoMap @ClassKey(BindTripViewModel::class) @HiltViewModelMap
    fun bindTripViewModel(viewModel: BindTripViewModel): ViewModel = viewModel

    /**
     * Constructed here: each call builds a new ProfileActivityViewModel from the session
     * repository and logout interactor, in constructor order.
     */
    @Provides @IntoMap @ClassKey(ProfileActivityViewModel::class) @HiltViewModelMap
    fun profileActivityViewModel(authInteractor: SessionRepository, logoutInteractor: LogoutInteractor): ViewModel =
        ProfileActivityViewModel(authInteractor, logoutInteractor)

    /**
     * The arguments are positional, so a change to ProfileFragmentViewModel's constructor order
     * must be mirrored here; the compiler only notices where the swapped types differ.
     */
    @Provides @IntoMap @ClassKey(ProfileFragmentViewModel::class) @HiltViewModelMap
    fun profileFragmentViewModel(
        authInteractor: SessionRepository,
        profileInteractor: ProfileEditor,
        phoneInteractor: PhoneProvider,
        getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
    ): ViewModel = ProfileFragmentViewModel(authInteractor, profileInteractor, phoneInteractor, getBooleanFromRemoteConfigUseCase)

    /**
     * Needs only the ProfileEditor binding.
     */
    @Provides @IntoMap @ClassKey(PremiumDetailsViewModel::class) @HiltViewModelMap
    fun premiumDetailsViewModel(profileEditor: ProfileEditor): ViewModel = PremiumDetailsViewModel(profileEditor)

    /**
     * Passes the PriravikApi itself to the view model, together with the session repository.
     */
    @Provides @IntoMap @ClassKey(PremiumProgramViewModel::class) @HiltViewModelMap
    fun premiumProgramViewModel(serverApi: PriravikApi, authInteractor: SessionRepository): ViewModel =
        PremiumProgramViewModel(serverApi, authInteractor)

    /**
     * EditTripViewModel below also takes a TemplateAnalytics from the same binding.
     */
    @Provides @IntoMap @ClassKey(EditFavoriteAddressViewModel::class) @HiltViewModelMap
    fun editFavoriteAddressViewModel(
        authInteractor: SessionRepository,
        favoritesInteractor: FavoritesInteractor,
        favoritesAnalytics: TemplateAnalytics
    ): ViewModel = EditFavoriteAddressViewModel(authInteractor, favoritesInteractor, favoritesAnalytics)

    /**
     * PaymentDetails, PaymentAccount, ReplenishAccount and PaymentHistory view models all draw on
     * PaymentMethodRepository.
     */
    @Provides @IntoMap @ClassKey(PaymentDetailsViewModel::class) @HiltViewModelMap
    fun paymentDetailsViewModel(authInteractor: SessionRepository, paymentsInteractor: PaymentMethodRepository): ViewModel =
        PaymentDetailsViewModel(authInteractor, paymentsInteractor)

    /**
     * Built from PaymentMethodRepository alone.
     */
    @Provides @IntoMap @ClassKey(ReplenishAccountViewModel::class) @HiltViewModelMap
    fun replenishAccountViewModel(paymentsInteractor: PaymentMethodRepository): ViewModel =
        ReplenishAccountViewModel(paymentsInteractor)

    /**
     * Parameter names here follow roles rather than types; for example, tripDetailsInteractor is
     * an OrderSubmitter. Dagger picks each argument by type only, and all eight are passed in
     * constructor order.
     */
    @Provides @IntoMap @ClassKey(AdditionalOptionsViewModel::class) @HiltViewModelMap
    fun additionalOptionsViewModel(
        serverApi: PriravikApi,
        authInteractor: SessionRepository,
        tariffsInteractor: TariffDataSource,
        phoneInteractor: PhoneProvider,
        memoryCache: MemoryCache,
        getBooleanFromRemoteConfig: GetBooleanFromRemoteConfigUseCase,
        tripDetailsInteractor: OrderSubmitter,
        newOrderController: NewOrderController
    ): ViewModel = AdditionalOptionsViewModel(
        serverApi, authInteractor, tariffsInteractor, phoneInteractor, memoryCache,
        getBooleanFromRemoteConfig, tripDetailsInteractor, newOrderController
    )

    /**
     * Pass-through: this and the following order-flow view models, up to OrderServiceViewModel,
     * come from their own bindings in the graph.
     */
    @Provides @IntoMap @ClassKey(OrderMapViewModel::class) @HiltViewModelMap
    fun orderMapViewModel(viewModel: OrderMapViewModel): ViewModel = viewModel

    @Provides @IntoMap @ClassKey(CreateOrderFlowViewModel::class) @HiltViewModelMap
    fun createOrderFlowViewModel(viewModel: CreateOrderFlowViewModel): ViewModel = viewModel

    /**
     * Pass-through as well, so any change to its dependencies is made in that binding.
     */
    @Provides @IntoMap @ClassKey(OrderJointTripsViewModel::class) @HiltViewModelMap
    fun orderJointTripsViewModel(viewModel: OrderJointTripsViewModel): ViewModel = viewModel

    @Provides @IntoMap @ClassKey(OrderPanelViewModel::class) @HiltViewModelMap
    fun orderPanelViewModel(viewModel: OrderPanelViewModel): ViewModel = viewModel

    @Provides @IntoMap @ClassKey(OrderRoutePointsViewModel::class) @HiltViewModelMap
    fun orderRoutePointsViewModel(viewModel: OrderRoutePointsViewModel): ViewModel = viewModel

    /**
     * Pass-through, like the other order-flow entries around it.
     */
    @Provides @IntoMap @ClassKey(OrderTariffsViewModel::class) @HiltViewModelMap
    fun orderTariffsViewModel(viewModel: OrderTariffsViewModel): ViewModel = viewModel

    @Provides @IntoMap @ClassKey(RentCarAgreementViewModel::class) @HiltViewModelMap
    fun rentCarAgreementViewModel(viewModel: RentCarAgreementViewModel): ViewModel = viewModel

    /**
     * Last of the pass-through order-flow entries; the payment entries after it are constructed
     * here.
     */
    @Provides @IntoMap @ClassKey(OrderServiceViewModel::class) @HiltViewModelMap
    fun orderServiceViewModel(viewModel: OrderServiceViewModel): ViewModel = viewModel

    /**
     * The names don't match the types: kasproRepository is an AccountStateHolder and
     * getChangePaymentMethodUseCase is a PaymentMethodsProvider. Dagger resolves each argument by
     * its type alone.
     */
    @Provides @IntoMap @ClassKey(PaymentMethodsViewModel::class) @HiltViewModelMap
    fun paymentMethodsViewModel(
        kasproRepository: app.repository.AccountStateHolder,
        authInteractor: SessionRepository,
        onboardingInteractor: OnboardingInteractor,
        paymentsInteractor: PaymentMethodRepository,
        networkManager: NetworkManager,
        memoryCache: MemoryCache,
        getChangePaymentMethodUseCase: app.payment.usecase.PaymentMethodsProvider
    ): ViewModel = PaymentMethodsViewModel(
        kasproRepository, authInteractor, onboardingInteractor, paymentsInteractor, networkManager,
        memoryCache, getChangePaymentMethodUseCase
    )

    /**
     * Takes the same two dependencies as PaymentDetailsViewModel, but it is a separate class under
     * its own key.
     */
    @Provides @IntoMap @ClassKey(PaymentAccountViewModel::class) @HiltViewModelMap
    fun paymentAccountViewModel(authInteractor: SessionRepository, paymentsInteractor: PaymentMethodRepository): ViewModel =
        PaymentAccountViewModel(authInteractor, paymentsInteractor)

    /**
     * CodeEntryView is the analytics argument, passed last of the five arguments in constructor
     * order.
     */
    @Provides @IntoMap @ClassKey(LoginCodeViewModel::class) @HiltViewModelMap
    fun loginCodeViewModel(
        networkManager: NetworkManager,
        authInteractor: SessionRepository,
        logoutInteractor: LogoutInteractor,
        profileInteractor: ProfileEditor,
        loginCodeAnalytics: CodeEntryView
    ): ViewModel = LoginCodeViewModel(networkManager, authInteractor, logoutInteractor, profileInteractor, loginCodeAnalytics)

    /**
     * The class is named in full because it is not imported. tripsInteractor is a TripRepository
     * and orderInteractor is an OrderController.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.trips.TripsViewModel::class) @HiltViewModelMap
    fun tripsViewModel(
        authInteractor: SessionRepository,
        paymentsInteractor: PaymentMethodRepository,
        tariffsInteractor: TariffDataSource,
        tripsInteractor: app.interactor.TripRepository,
        orderInteractor: app.interactor.OrderController,
        tripsAnalytics: app.analytics.OrderAnalytics,
        memoryCache: MemoryCache
    ): ViewModel = com.priravik.priravik.feature.main.trips.TripsViewModel(
        authInteractor, paymentsInteractor, tariffsInteractor, tripsInteractor, orderInteractor, tripsAnalytics, memoryCache
    )

    /**
     * orderRepository is a CheckoutService and suggestAddressInteractor is a LocationTracker; the
     * names describe roles, while the types select the bindings.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.favorites.FavoritesViewModel::class) @HiltViewModelMap
    fun favoritesViewModel(
        memoryCache: MemoryCache,
        favoritesInteractor: FavoritesInteractor,
        authInteractor: SessionRepository,
        orderRepository: app.repository.CheckoutService,
        orderInteractor: app.interactor.OrderController,
        suggestAddressInteractor: app.interactor.LocationTracker
    ): ViewModel = com.priravik.priravik.feature.main.favorites.FavoritesViewModel(
        memoryCache, favoritesInteractor, authInteractor, orderRepository, orderInteractor, suggestAddressInteractor
    )

    /**
     * The largest constructor in this file, with fourteen arguments in MenuViewModel's constructor
     * order. kasproInteractor resolves to TopUpMethodsRepositoryImpl through AppBindsModule.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.main.menu.MenuViewModel::class) @HiltViewModelMap
    fun menuViewModel(
        debugManager: debug.DebugManager,
        getStringFromRemoteConfigUseCase: app.remoteconfig.GetStringFromRemoteConfigUseCase,
        getIntFromRemoteConfigUseCase: app.remoteconfig.GetIntRemoteConfigUseCase,
        onboardingInteractor: app.interactor.OnboardingInteractor,
        kasproRepository: app.repository.AccountStateHolder,
        kasproInteractor: app.interactor.TopUpMethodsRepository,
        authInteractor: SessionRepository,
        paymentsInteractor: PaymentMethodRepository,
        phoneInteractor: PhoneProvider,
        profileInteractor: ProfileEditor,
        menuInteractor: app.interactor.TripsUpdateService,
        notificationsInteractor: app.interactor.NotificationsInteractor,
        pictureCache: account.storage.PictureCache,
        memoryCache: MemoryCache
    ): ViewModel = com.priravik.priravik.feature.main.menu.MenuViewModel(
        debugManager, getStringFromRemoteConfigUseCase, getIntFromRemoteConfigUseCase, onboardingInteractor, kasproRepository,
        kasproInteractor, authInteractor, paymentsInteractor, phoneInteractor, profileInteractor, menuInteractor,
        notificationsInteractor, pictureCache, memoryCache
    )

    /** The edit-trip screen's three view models share the edited trip: the application's one ValueStore. */
    @Provides @IntoMap @ClassKey(EditTripViewModel::class) @HiltViewModelMap
    fun editTripViewModel(
        authInteractor: SessionRepository,
        editableTripRepository: ValueStore,
        calculateRepository: CalculateRepository,
        favoritesInteractor: FavoritesInteractor,
        calculateInteractor: ProfileApi,
        editableTripInteractor: TripInteractor,
        cityInteractor: CityInteractor,
        tripsInteractor: TripsInteractor,
        paymentsInteractor: PaymentMethodRepository,
        memoryCache: MemoryCache,
        favoritesAnalytics: TemplateAnalytics,
        getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
    ): ViewModel = EditTripViewModel(
        authInteractor, editableTripRepository, calculateRepository, favoritesInteractor, calculateInteractor,
        editableTripInteractor, cityInteractor, tripsInteractor, paymentsInteractor, memoryCache,
        favoritesAnalytics, getBooleanFromRemoteConfigUseCase
    )

    /**
     * Receives the same singleton ValueStore as EditTripViewModel, so both work on one object.
     * changeCityInteractor is the LocationSink that AppBindsModule binds to LocationSinkImpl.
     */
    @Provides @IntoMap @ClassKey(TripRoutePointsViewModel::class) @HiltViewModelMap
    fun tripRoutePointsViewModel(
        repository: ValueStore,
        editableTripInteractor: TripInteractor,
        tripsInteractor: TripRepository,
        authInteractor: SessionRepository,
        changeCityInteractor: LocationSink,
        tariffsInteractor: TariffDataSource,
        memoryCache: MemoryCache
    ): ViewModel = TripRoutePointsViewModel(
        repository, editableTripInteractor, tripsInteractor, authInteractor, changeCityInteractor,
        tariffsInteractor, memoryCache
    )

    /**
     * The third holder of the shared ValueStore. It reads remote config through both the enum and
     * the boolean use cases.
     */
    @Provides @IntoMap @ClassKey(EditTripTariffsViewModel::class) @HiltViewModelMap
    fun editTripTariffsViewModel(
        editableTripRepository: ValueStore,
        tariffsInteractor: TariffDataSource,
        editableTripInteractor: TripInteractor,
        tripsInteractor: TripRepository,
        getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase,
        getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
    ): ViewModel = EditTripTariffsViewModel(
        editableTripRepository, tariffsInteractor, editableTripInteractor, tripsInteractor,
        getEnumFromRemoteConfigUseCase, getBooleanFromRemoteConfigUseCase
    )

    /**
     * Built from the session repository and the onboarding interactor.
     */
    @Provides @IntoMap @ClassKey(JointTripViewModel::class) @HiltViewModelMap
    fun jointTripViewModel(authInteractor: SessionRepository, onboardingInteractor: OnboardingInteractor): ViewModel =
        JointTripViewModel(authInteractor, onboardingInteractor)

    /**
     * Needs only the session repository.
     */
    @Provides @IntoMap @ClassKey(SearchJointTripViewModel::class) @HiltViewModelMap
    fun searchJointTripViewModel(authInteractor: SessionRepository): ViewModel = SearchJointTripViewModel(authInteractor)

    /**
     * Only this view model in the file takes JointTripInteractor. Its OrderController is the same
     * type that TripsViewModel and FavoritesViewModel receive.
     */
    @Provides @IntoMap @ClassKey(ResultsJointTripViewModel::class) @HiltViewModelMap
    fun resultsJointTripViewModel(
        authInteractor: SessionRepository,
        orderInteractor: OrderController,
        jointTripInteractor: JointTripInteractor
    ): ViewModel = ResultsJointTripViewModel(authInteractor, orderInteractor, jointTripInteractor)
    /**
     * NotificationsInteractor and PushMessagesInteractor are both also passed to PushHandler in
     * AppProvidesModule.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.notifications.NotificationsViewModel::class) @HiltViewModelMap
    fun notificationsViewModel(
        memoryCache: MemoryCache,
        notificationsInteractor: app.interactor.NotificationsInteractor,
        pushMessagesInteractor: app.interactor.PushMessagesInteractor
    ): ViewModel = com.priravik.priravik.feature.notifications.NotificationsViewModel(memoryCache, notificationsInteractor, pushMessagesInteractor)

    /**
     * JwtTokenProvider gets a bound reference to getJwtToken on this jwtTokenSource, not a token,
     * so no token is read while the view model is built. WebViewInteractor resolves to
     * WebViewInteractorImpl through AppBindsModule.
     */
    @Provides @IntoMap @ClassKey(com.priravik.priravik.feature.other.web.WebViewViewModel::class) @HiltViewModelMap
    fun webViewViewModel(
        authInteractor: SessionRepository,
        webViewInteractor: app.interactor.WebViewInteractor,
        jwtTokenSource: app.repository.JwtTokenSource,
        locationCenter: app.location.LocationCenter,
        debugManager: debug.DebugManager
    ): ViewModel = com.priravik.priravik.feature.other.web.WebViewViewModel(authInteractor, webViewInteractor, app.trip.usecase.JwtTokenProvider(jwtTokenSource::getJwtToken), locationCenter, debugManager)
    /**
     * Context resolves to the application context through AppBindsModule. Each IdentityViewModel
     * gets its own ImageTextRecognizerImpl, created here rather than taken from the graph.
     */
    @Provides @IntoMap @ClassKey(IdentityViewModel::class) @HiltViewModelMap
    fun identityViewModel(
        repository: PhoneAuthRepository,
        authInteractor: SessionRepository,
        profileInteractor: ProfileEditor,
        context: Context,
        storageInteractor: StorageInteractor,
        debugManager: DebugManager
    ): ViewModel = IdentityViewModel(repository, authInteractor, profileInteractor, ImageTextRecognizerImpl(context),
        storageInteractor, debugManager)

    /**
     * Built from PaymentMethodRepository alone, like ReplenishAccountViewModel.
     */
    @Provides @IntoMap @ClassKey(PaymentHistoryViewModel::class) @HiltViewModelMap
    fun paymentHistoryViewModel(paymentsInteractor: PaymentMethodRepository): ViewModel =
        PaymentHistoryViewModel(paymentsInteractor)
}
