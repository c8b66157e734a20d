/*
 * Dagger module that builds app-wide dependencies: location, analytics configuration, wear
 * fan-out, notifications, in-app updates, order control and remote config. Providers marked
 * @Singleton yield one instance per component, and the rest build a new object on each injection.
 * Wear managers contributed with @IntoSet are gathered into a Set that createCompositeWearManager
 * wraps, so consumers receive one WearManager that forwards to all of them. The analytics provider
 * reads remote config at each getConfig call, not when it is constructed.
 */
package app.di

import android.content.Context
import android.content.Intent
import android.os.Build
import app.analytics.AnalyticsConfigSource
import config.AppConfig
import debug.DebugManager
import app.location.FirstLocationReceiver
import app.location.LocationCenter
import app.location.LocationSource
import app.prefs.AppPreferences
import app.hosts.HostsRepository
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.notification.AppIdProvider
import app.notification.UiUtils
import app.wear.WearManager
import app.wear.WearMessageReceiver
import analytics.RideInfoExtractor
import com.google.gson.Gson
import com.priravik.analytics.data.models.AnalyticsTransferConfig
import com.priravik.analytics.data.models.AppStartInfo
import com.priravik.analytics.data.models.PriravikAnalyticsConfig
import com.priravik.analytics.data.models.dto.AnalyticsTransferConfigDto
import com.priravik.feature.wear.models.WearTrip
import com.priravik.tools.MobileCellHelper
import com.google.gson.reflect.TypeToken
import app.config.RemoteConfigDefaults
import app.remoteconfig.RemoteConfigProvider
import app.wear.sync.WearDataSender
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.interactor.OrderController
import app.neworder.NewOrderController
import app.update.InAppUpdateManager
import app.neworder.NewOrderControllerImpl
import account.storage.PictureCache
import app.analytics.NotificationAnalytics2
import app.analytics.PushAnalytics
import app.interactor.PushMessagesInteractor
import app.notification.NotificationCenter
import app.notification.SoundManager
import app.repository.LocalDataSource
import app.repository.SessionStorage
import cache.MemoryCache
import data.GsonProvider
import dagger.Module
import dagger.multibindings.IntoSet
import javax.inject.Singleton
import dagger.Provides
import java.util.concurrent.TimeUnit

@Module
object AppProviders {

    @Provides
    fun createFirstLocationReceiver(locationCenter: LocationCenter): LocationSource {
        // The second argument is three minutes in milliseconds: 3 × 60 × 1000 = 180,000.
        return FirstLocationReceiver(
            locationCenter,
            TimeUnit.MINUTES.toMillis(3)
        )
    }

    @Provides
    fun createMobileCellHelper(
        context: Context
    ) : MobileCellHelper {
        return MobileCellHelper(context)
    }

    /**
     * Unscoped, so each injection gets a fresh AnalyticsConfigProvider; it only holds the injected
     * collaborators and computes nothing until getConfig runs.
     */
    @Provides
    fun createAnalyticsConfigProvider(
        context: Context,
        debugManager: DebugManager,
        hostManager: HostsRepository,
        prefs: AppPreferences,
        getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase
    ): AnalyticsConfigSource {
        return AnalyticsConfigProvider(
            hostManager = hostManager,
            getObjectFromRemoteConfigUseCase = getObjectFromRemoteConfigUseCase,
            context = context,
            debugManager = debugManager,
            prefs = prefs
        )
    }

    private class AnalyticsConfigProvider(
        private val hostManager: HostsRepository,
        private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
        private val context: Context,
        private val debugManager: DebugManager,
        private val prefs: AppPreferences
    ) : AnalyticsConfigSource {

        /**
         * Returns null when the remote value cannot be turned into a transfer config; otherwise it
         * bundles that config with device, build and install details.
         */
        override suspend fun getConfig(): PriravikAnalyticsConfig? {
            val json = getObjectFromRemoteConfigUseCase.get("analyticsTransferSettings").orEmpty()

            // runCatching turns any Gson parse exception into null, so malformed remote JSON makes
            // getConfig return null instead of throwing.
            val dto: AnalyticsTransferConfigDto?  = runCatching {
                Gson().fromJson<AnalyticsTransferConfigDto>(json, object : TypeToken<AnalyticsTransferConfigDto>() {}.type)
            }.getOrNull()

            // The elvis return exits before any device, build or install lookups when there is no
            // DTO.
            val config = dto?.let { AnalyticsTransferConfig.fromDto(it) } ?: return null
            val deviceId = AppIdProvider(context, debugManager).getAppId()
            val appConfig = AppConfig.get()

            // installId and referrerId fall back to empty strings when their sources give null; a
            // stored install deep link that Intent.parseUri rejects is caught and reaches
            // getReferrerId as null.
            val appStartInfo = AppStartInfo(
                appVersion = appConfig.versionName,
                appBuild = appConfig.versionCode,
                deviceManufacturer = Build.MANUFACTURER,
                deviceModel = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                installId = AppIdProvider(context, debugManager).getInstallId().orEmpty(),
                installTime = UiUtils.getInstallTime(context),
                buildFlavor = appConfig.buildFlavor,
                referrerId = RideInfoExtractor.getReferrerId(
                    runCatching { Intent.parseUri(prefs.installAppDeepLink, Intent.URI_INTENT_SCHEME) }.getOrNull()
                ).orEmpty(),
            )

            // appId is a fixed literal here; deviceId, startInfo and config come from the steps
            // above.
            return PriravikAnalyticsConfig(
                appId = "mz_android",
                deviceId = deviceId,
                startInfo = appStartInfo,
                config = config,
            )
        }

        /**
         * Delegates directly, so the emissions and lifetime of this flow are those of
         * HostsRepository.getHosts.
         */
        override fun observeHosts(): kotlinx.coroutines.flow.Flow<String> = hostManager.getHosts()
    }

    /**
     * Each call is forwarded to every manager in the set's iteration order; with an empty set each
     * call does nothing.
     */
    private class CompositeWearManager(private val managers: Set<WearManager>): WearManager {
        override fun updateTrips(trips: List<WearTrip>) {
            managers.forEach { it.updateTrips(trips) }
        }

        /**
         * Suspend calls run one after another, each awaited before the next, and an exception from
         * one manager skips the managers after it.
         */
        override suspend fun requestPermissions() {
            managers.forEach { it.requestPermissions() }
        }

        override suspend fun addMessageListener(messageReceiver: WearMessageReceiver) {
            managers.forEach { it.addMessageListener(messageReceiver) }
        }

        override suspend fun removeMessageListener(messageReceiver: WearMessageReceiver) {
            managers.forEach { it.removeMessageListener(messageReceiver) }
        }
    }

    @Provides
    fun createCompositeWearManager(managers: @JvmSuppressWildcards Set<WearManager>): WearManager = CompositeWearManager(managers)

    /**
     * Singleton, so every consumer in the component shares one NotificationCenter.
     */
    @Provides
    @Singleton
    fun createNotificationCenter(
        context: Context,
        gson: GsonProvider,
        pushMessagesInteractor: PushMessagesInteractor,
        localDataSource: LocalDataSource,
        pictureCache: PictureCache,
        memoryCache: MemoryCache,
        soundManager: SoundManager,
        notificationAnalytics: NotificationAnalytics2,
        pushAnalytics: PushAnalytics
    ): NotificationCenter = NotificationCenter(
        context, gson, pushMessagesInteractor, localDataSource, pictureCache, memoryCache, soundManager,
        notificationAnalytics, pushAnalytics
    )

    @Provides
    @Singleton
    fun createInAppUpdateManager(context: Context): InAppUpdateManager = InAppUpdateManager(context)

    @Provides
    fun createNewOrderController(orderController: OrderController, sessionStorage: SessionStorage): NewOrderController =
        NewOrderControllerImpl(orderController, sessionStorage)

    /**
     * Adds WearDataSender to the Set<WearManager> multibinding instead of binding WearManager
     * itself; the direct WearManager binding is the composite above.
     */
    @Provides
    @IntoSet
    fun createWearDataSender(context: Context): WearManager = WearDataSender(context)

    /**
     * Singleton: the FirebaseRemoteConfig instance is created once, through RemoteConfigProvider,
     * from the debug manager and the defaults.
     */
    @Provides
    @Singleton
    fun createRemoteConfig(debugManager: DebugManager, defaults: RemoteConfigDefaults): FirebaseRemoteConfig =
        RemoteConfigProvider.createRemoteConfig(debugManager, defaults)
}
