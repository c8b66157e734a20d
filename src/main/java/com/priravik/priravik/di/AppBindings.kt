/*
 * Declares app-level Dagger bindings, and ApplicationComponent lists both modules here.
 * AppBindsModule maps interfaces to their implementations and makes an unqualified Context resolve
 * to the application context. AppProvidesModule builds objects through their constructors or by
 * casting a binding that already exists. Bindings marked @Singleton are created once per
 * ApplicationComponent instance and shared by every consumer, such as the ValueStore that all
 * three edit-trip view models in HiltViewModelBindings receive. Unscoped bindings are built anew
 * for each injection. Two providers cast rather than construct, so they depend on the runtime type
 * of an object already bound.
 */
package com.priravik.priravik.di

import account.storage.AccountPreferences
import account.storage.UserPreferencesCache
import analytics.AnalyticsSink
import android.app.Application
import android.content.Context
import app.analytics.CommonAnalyticsImpl
import app.analytics.NetworkAnalytics
import app.analytics.ScreenEventTracker
import app.analytics.ScreenEventTrackerImpl
import app.analytics.StartupTracker
import app.interactor.NetworkHelper
import app.interactor.NetworkHelperImpl
import app.interactor.NotificationsInteractor
import app.location.FirstLocationReceiver
import app.location.LocationSource
import app.maps.init.MapInitializer
import app.maps.init.MapInitializerImpl
import app.maps.style.MapStyleManager
import app.interactor.PushMessagesInteractor
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.WebViewInteractor
import app.interactor.WebViewInteractorImpl
import app.notification.AppIdProvider
import app.notification.NotificationCenter
import app.prefs.AppPreferences
import app.push.PushHandler
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.repository.TagCounter
import app.repository.TagCounterImpl
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.repository.AuthDataRepository
import app.repository.CalculateRepository
import app.repository.CalculateRepositoryImpl
import app.trip.usecase.UpdateRoutePointDeliveryTimeUseCase
import cache.MemoryCache
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.api.TimingInterceptor
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverViewModelFactory
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverViewModelFactoryImpl
import com.priravik.priravik.feature.feedback.FeedbackViewModelFactory
import com.priravik.priravik.feature.feedback.FeedbackViewModelFactoryImpl
import com.priravik.priravik.feature.preferences.AppIconManager
import com.priravik.priravik.feature.ticket.TicketViewModelFactory
import com.priravik.priravik.feature.ticket.TicketViewModelFactoryImpl
import config.AppBuildConfiguration
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import debug.DebugManager
import kotlinx.coroutines.CoroutineScope
import legacynotification.LegacyNotificationFeature
import legacynotification.LegacyNotificationFeatureImpl
import network.NetworkManager
import tracking.Analytics
import tracking.AnalyticsImpl
import push.PushChannel
import push.PushChannelImpl
import usecase.GetPushMessageUseCase
import usecase.GetPushTokenUseCase
import usecase.PushTokenUseCase
import usecase.PushTokenUseCaseImpl
import javax.inject.Singleton

/**
 * Bindings the app's modules and screens ask for that no module of the app gives: each interface
 * to its one implementation, and the classes built from a plain constructor.
 */
@Module
interface AppBindsModule {
    /** The modules take a plain Context; it is the application's. */
    @Binds
    fun context(@ApplicationContext context: Context): Context

    @Binds
    fun pushTokenUseCase(impl: PushTokenUseCaseImpl): PushTokenUseCase

    @Binds
    fun pushChannel(impl: PushChannelImpl): PushChannel

    @Binds
    fun legacyNotificationFeature(impl: LegacyNotificationFeatureImpl): LegacyNotificationFeature

    /**
     * The ticket, confirm-driver and feedback factories are bound the same way, so their consumers
     * depend on the interface and never on the Impl class.
     */
    @Binds
    fun ticketViewModelFactory(impl: TicketViewModelFactoryImpl): TicketViewModelFactory

    @Binds
    fun webViewInteractor(impl: WebViewInteractorImpl): WebViewInteractor

    @Binds
    fun analytics(impl: AnalyticsImpl): Analytics

    @Binds
    fun networkHelper(impl: NetworkHelperImpl): NetworkHelper

    @Binds
    fun confirmDriverViewModelFactory(impl: ConfirmDriverViewModelFactoryImpl): ConfirmDriverViewModelFactory

    @Binds
    fun feedbackViewModelFactory(impl: FeedbackViewModelFactoryImpl): FeedbackViewModelFactory

    /**
     * The LocationSink bound here is what TripRoutePointsViewModel receives as its
     * changeCityInteractor in HiltViewModelBindings.
     */
    @Binds
    fun locationSink(impl: app.interactor.LocationSinkImpl): app.interactor.LocationSink

    @Binds
    fun tariffInteractor(impl: app.interactor.TariffInteractorImpl): app.interactor.TariffInteractor

    @Binds
    fun serviceDialogHandler(impl: services.ServiceDialogHandlerImpl): services.ServiceDialogHandler

    @Binds
    fun topUpMethodsRepository(impl: app.interactor.TopUpMethodsRepositoryImpl): app.interactor.TopUpMethodsRepository
}

/**
 * Dagger calls these providers on the single object instance, so ApplicationComponent's builder
 * never needs an instance of this module.
 */
@Module
object AppProvidesModule {
    /** The application is the process-wide scope (PriravikApplication is a CoroutineScope). */
    @Provides
    fun applicationScope(application: Application): CoroutineScope = application as CoroutineScope

    /**
     * Exposed as the UserPreferencesCache interface but built as AccountPreferences. Because it is
     * a singleton, the pushHandler provider below receives this same instance.
     */
    @Provides
    @Singleton
    fun userPreferencesCache(context: Context, debugManager: DebugManager): UserPreferencesCache =
        AccountPreferences(context, debugManager)

    /**
     * A singleton, so startupTracker and every other consumer read the same AppPreferences object.
     */
    @Provides
    @Singleton
    fun appPreferences(context: Context, appBuildConfiguration: AppBuildConfiguration): AppPreferences =
        AppPreferences(context, appBuildConfiguration)

    /**
     * Unscoped: each injection point gets its own AppIdProvider, built from the same application
     * context and DebugManager.
     */
    @Provides
    fun appIdProvider(context: Context, debugManager: DebugManager): AppIdProvider =
        AppIdProvider(context, debugManager)

    /**
     * Backs the StartupTracker interface with CommonAnalyticsImpl, built on first request and
     * given the shared AppPreferences from appPreferences.
     */
    @Provides
    @Singleton
    fun startupTracker(analytics: AnalyticsSink, prefs: AppPreferences, memoryCache: MemoryCache): StartupTracker =
        CommonAnalyticsImpl(analytics, prefs, memoryCache)

    /**
     * Dagger builds this NetworkAnalytics on first request and reuses it afterwards. requestLogger
     * is the TimingInterceptor binding from the graph.
     */
    @Provides
    @Singleton
    fun networkAnalytics(
        context: Context,
        remoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
        networkManager: NetworkManager,
        requestLogger: TimingInterceptor,
        analytics: AnalyticsSink
    ): NetworkAnalytics = NetworkAnalytics(context, remoteConfigUseCase, networkManager, requestLogger, analytics)

    /**
     * The ten arguments go to PushHandler by position. A reorder of PushHandler's constructor must
     * be mirrored here, because the compiler only catches swaps between differing types.
     */
    @Provides
    @Singleton
    fun pushHandler(
        context: Context,
        notificationCenter: NotificationCenter,
        authInteractor: SessionRepository,
        notificationsInteractor: NotificationsInteractor,
        userPreferencesCache: UserPreferencesCache,
        settingsInteractor: SettingsInteractor,
        pushMessagesInteractor: PushMessagesInteractor,
        debugManager: DebugManager,
        getPushTokenUseCase: GetPushTokenUseCase,
        getPushMessageUseCase: GetPushMessageUseCase
    ): PushHandler = PushHandler(
        context, notificationCenter, authInteractor, notificationsInteractor, userPreferencesCache,
        settingsInteractor, pushMessagesInteractor, debugManager, getPushTokenUseCase, getPushMessageUseCase
    )

    /**
     * Built once per component from the object-valued remote-config use case.
     */
    @Provides
    @Singleton
    fun appIconManager(getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase): AppIconManager =
        AppIconManager(getObjectFromRemoteConfigUseCase)

    /** The order screens share one calculation state. */
    @Provides
    @Singleton
    fun calculateRepository(): CalculateRepository = CalculateRepositoryImpl()

    /** The screens that name the class get the receiver AppProviders makes for LocationSource. */
    @Provides
    fun firstLocationReceiver(source: LocationSource): FirstLocationReceiver = source as FirstLocationReceiver

    /**
     * Unscoped, so every consumer gets a fresh use case wired to the graph's AuthDataRepository,
     * API and boolean remote-config use case.
     */
    @Provides
    fun updateRoutePointDeliveryTimeUseCase(
        authDataRepository: AuthDataRepository,
        api: PriravikApi,
        getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
    ): UpdateRoutePointDeliveryTimeUseCase =
        UpdateRoutePointDeliveryTimeUseCase(authDataRepository, api, getBooleanFromRemoteConfigUseCase)

    /**
     * Unscoped: each requester gets its own ScreenEventTrackerImpl wrapping the AnalyticsSink the
     * graph provides.
     */
    @Provides
    fun screenEventTracker(analytics: AnalyticsSink): ScreenEventTracker = ScreenEventTrackerImpl(analytics)

    /** One count per tag for the whole process. */
    @Provides
    @Singleton
    fun tagCounter(): TagCounter = TagCounterImpl()

    /** The map layers' setup, kept for the process: it caches decoded styles. */
    @Provides
    @Singleton
    fun mapInitializer(context: Context, debugManager: DebugManager): MapInitializer =
        MapInitializerImpl(context, MapStyleManager(context), debugManager)

    /** The trip being edited, one for the edit screen's three view models. */
    @Provides
    @Singleton
    fun editableTrip(): app.repository.ValueStore = app.repository.ValueStoreImpl()
}
