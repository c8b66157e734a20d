/*
 * Builds the app's single-instance network graph for Hilt, mostly by handing its inputs to
 * NetworkModule factories. The base OkHttpClient feeds both the Ktor HttpClient and the
 * websocket's OkHttpClient, which carries the WEB_SOCKET_CLIENT name. The HttpClient feeds
 * CommonApi, HostManagerImpl takes CommonApi as the HostsRepository, and both reach ApiImpl.
 * ApiImpl is shared as PriravikApi and wrapped as ProfileApi, while WebSocketService runs on the
 * websocket client.
 */
package com.priravik.priravik.api

import account.storage.UserPreferencesCache
import android.content.Context
import app.analytics.WebSocketAnalytics
import app.captcha.CaptchaManager
import app.debug.DebugManager
import app.di.NetworkModule
import app.hosts.CommonApi
import app.hosts.CommonApiImpl
import app.hosts.HostManagerImpl
import app.hosts.HostsReceiver
import app.hosts.HostsRepository
import app.interactor.AuctionInteractor
import app.interactor.ProfileApi
import app.interactor.TripRepository
import app.interactor.WebSocketInteractor
import app.location.LocationCenter
import app.prefs.AppPreferences
import app.remoteconfig.GetLongFromRemoteConfigUseCase
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.remoteconfig.UpdateRemoteConfigUseCase
import app.repository.SerializationConfig
import com.google.gson.Gson
import com.priravik.priravik.feature.voip.VoIpInteractor
import com.priravik.priravik.feature.voip.VoIpInteractorImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import javax.inject.Named
import javax.inject.Singleton
import logging.NetworkLogger
import okhttp3.OkHttpClient

/**
 * The network stack as the app builds it: the OkHttp and Ktor clients of NetworkModule, host
 * discovery by ping (HostManagerImpl), the API client (ApiImpl) and the websocket.
 */
@Module
@InstallIn(SingletonComponent::class)
object ApiProviders {

    const val WEB_SOCKET_CLIENT = "webSocketClient"

    @Provides
    @Singleton
    fun requestDecorator(): RequestDecorator = TraceparentDecorator()

    @Provides
    @Singleton
    fun timingInterceptor(): TimingInterceptor = TimingInterceptor()

    @Provides
    @Singleton
    fun performanceInterceptor(): FirebasePerformanceInterceptor = FirebasePerformanceInterceptor()

    /**
     * The base client that both the Ktor client and the websocket client are built from.
     */
    @Provides
    @Singleton
    fun baseOkHttpClient(
        requestDecorator: RequestDecorator,
        networkLogger: NetworkLogger,
        timingInterceptor: TimingInterceptor,
        performanceInterceptor: FirebasePerformanceInterceptor,
        debugManager: DebugManager
    ): OkHttpClient = NetworkModule.createOkHttpClient(requestDecorator, networkLogger, timingInterceptor, performanceInterceptor, debugManager)

    @Provides
    @Singleton
    fun captchaManager(getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase): CaptchaManager =
        NetworkModule.createStringConfigRepository(getStringFromRemoteConfigUseCase)

    @Provides
    @Singleton
    fun commonInterceptor(context: Context): CommonInterceptor = NetworkModule.createCommonInterceptor(context)

    @Provides
    @Singleton
    fun pingInterceptor(debugManager: DebugManager): PingHttpsInterceptor = PingHttpsInterceptor(debugManager)

    @Provides
    @Singleton
    fun remoteConfigDns(getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase): RemoteConfigDns =
        RemoteConfigDns(getObjectFromRemoteConfigUseCase)

    /**
     * One shared SerializationConfig, so the gson provider, the Ktor client and CommonApi all see
     * the same instance.
     */
    @Provides
    @Singleton
    fun serializationConfig(): SerializationConfig = SerializationConfig()

    /** Read on each request, so it is the configured Gson once SerializationConfig.configure ran. */
    @Provides
    fun gson(serializationConfig: SerializationConfig): Gson = serializationConfig.gson

    /**
     * Built from the account cache, location center and debug manager; shared by the Ktor client
     * and CommonApi.
     */
    @Provides
    @Singleton
    fun paramsProvider(
        context: Context,
        userPreferencesCache: UserPreferencesCache,
        locationCenter: LocationCenter,
        debugManager: DebugManager
    ): ParamsProvider = ParamsProviderImpl(context, userPreferencesCache, locationCenter, debugManager)

    /**
     * Receives the base OkHttp client, the common and ping interceptors, the params provider and
     * the remote-config DNS and object use case, which NetworkModule.createKtorClient combines.
     */
    @Provides
    @Singleton
    fun httpClient(
        context: Context,
        baseOkHttp: OkHttpClient,
        debugManager: DebugManager,
        paramsProvider: ParamsProvider,
        serializationConfig: SerializationConfig,
        commonInterceptor: CommonInterceptor,
        pingInterceptor: PingHttpsInterceptor,
        getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
        remoteConfigDns: RemoteConfigDns
    ): HttpClient = NetworkModule.createKtorClient(
        context, baseOkHttp, debugManager, paramsProvider, serializationConfig, commonInterceptor, pingInterceptor,
        getObjectFromRemoteConfigUseCase, remoteConfigDns
    )

    /**
     * Built by NetworkModule.createDohOkHttpClient from the base client with the common
     * interceptor and the remote-config DNS.
     */
    @Provides
    @Singleton
    @Named(WEB_SOCKET_CLIENT)
    fun webSocketClient(
        baseOkHttp: OkHttpClient,
        commonInterceptor: CommonInterceptor,
        remoteConfigDns: RemoteConfigDns,
        getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase
    ): OkHttpClient = NetworkModule.createDohOkHttpClient(baseOkHttp, commonInterceptor, remoteConfigDns, getObjectFromRemoteConfigUseCase)

    @Provides
    @Singleton
    fun commonApi(
        context: Context,
        httpClient: HttpClient,
        paramsProvider: ParamsProvider,
        debugManager: DebugManager,
        serializationConfig: SerializationConfig
    ): CommonApi = CommonApiImpl(context, httpClient, paramsProvider, debugManager, serializationConfig)

    @Provides
    @Singleton
    fun hostsReceiver(
        updateRemoteConfigUseCase: UpdateRemoteConfigUseCase,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase
    ): HostsReceiver = HostsReceiver(updateRemoteConfigUseCase, getStringFromRemoteConfigUseCase)

    /**
     * Takes CommonApi rather than ApiImpl, and ApiImpl takes this repository, so there is no
     * dependency cycle between them.
     */
    @Provides
    @Singleton
    fun hostsRepository(
        context: Context,
        debugManager: DebugManager,
        commonApi: CommonApi,
        prefs: AppPreferences,
        userPreferencesCache: UserPreferencesCache,
        hostsReceiver: HostsReceiver
    ): HostsRepository = HostManagerImpl(context, debugManager, commonApi, prefs, userPreferencesCache, hostsReceiver)

    /**
     * Gson arrives as dagger.Lazy, so the unscoped gson provider runs only when ApiImpl first
     * calls get(), and that value is kept. The preferences file is named priravik and is private
     * to the app.
     */
    @Provides
    @Singleton
    fun apiImpl(
        context: Context,
        httpClient: HttpClient,
        gson: dagger.Lazy<Gson>,
        captchaManager: CaptchaManager,
        hostsRepository: HostsRepository,
        actionHandlerManager: ActionHandlerManager
    ): ApiImpl = ApiImpl(
        httpClient,
        context.getSharedPreferences("priravik", Context.MODE_PRIVATE),
        gson,
        captchaManager,
        hostsRepository,
        actionHandlerManager
    )

    /**
     * Unscoped, but it returns the singleton ApiImpl, so every PriravikApi is the same object.
     */
    @Provides
    fun priravikApi(apiImpl: ApiImpl): PriravikApi = apiImpl

    /**
     * Unscoped, so each injection gets a new ProfileApiImpl around the shared ApiImpl.
     */
    @Provides
    fun profileApi(apiImpl: ApiImpl): ProfileApi = app.interactor.ProfileApiImpl(apiImpl)

    @Provides
    @Singleton
    fun voIpInteractor(): VoIpInteractor = VoIpInteractorImpl()

    /**
     * Receives the named websocket client rather than the base one, plus the trip, auction,
     * location, VoIP and remote-config dependencies.
     */
    @Provides
    @Singleton
    fun webSocketService(
        context: Context,
        @Named(WEB_SOCKET_CLIENT) webSocketClient: OkHttpClient,
        debugManager: DebugManager,
        webSocketInteractor: WebSocketInteractor,
        tripsInteractor: TripRepository,
        auctionInteractor: AuctionInteractor,
        locationCenter: LocationCenter,
        voIpInteractor: VoIpInteractor,
        getLongFromRemoteConfigUseCase: GetLongFromRemoteConfigUseCase,
        networkLogger: NetworkLogger,
        analytics: WebSocketAnalytics
    ): WebSocketService = WebSocketService(
        context, webSocketClient, debugManager, webSocketInteractor, tripsInteractor, auctionInteractor, locationCenter,
        voIpInteractor, getLongFromRemoteConfigUseCase, networkLogger, analytics
    )
}
