/*
 * Runs the app's process-wide startup. Its dependency component is built lazily on first request
 * and injected at the top of onCreate. Only after that do logging, notification channels,
 * Crashlytics, language and settings restore, lifecycle tracking, AppsFlyer and the icon check
 * run. The companion object holds shared process state that the rest of the code reads through
 * static accessors: the application context, foreground and visibility flags, theme, first-launch
 * flag and first activity name. initDependencies reads injected fields, so it must run only after
 * onCreate has injected them.
 */
package com.priravik.priravik

import app.analytics.NetworkAnalytics
import app.analytics.StartupTracker

import app.remoteconfig.GetKeysFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.remoteconfig.ResetRemoteConfigUseCase
import app.remoteconfig.UpdateRemoteConfigUseCase

import debug.DebugManager

import utils.ActivityLifecycleAdapter
import app.notification.AppSettings
import app.notification.LanguageHandler
import app.notification.NotificationCenter
import app.notification.NotificationHelper
import app.notification.UiUtils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration as WorkConfiguration

import com.appsflyer.AFLogger
import com.appsflyer.AppsFlyerLib

import com.google.android.play.core.splitcompat.SplitCompat
import com.google.firebase.FirebaseApp
import timber.log.Timber
import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.priravik.priravik.feature.preferences.AppIconManager

import app.push.PushHandler

import config.AppBuildConfiguration
import config.AppConfig

import app.repository.AppLaunchInfo

import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import com.priravik.priravik.di.AppComponents
import com.priravik.priravik.di.PriravikApplicationInjector
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject

/**
 * Also serves as a coroutine scope bound to the main thread and supplies WorkManager's
 * configuration on demand.
 */
open class PriravikApplication : base.BaseApplication(), CoroutineScope, WorkConfiguration.Provider,
    GeneratedComponentManagerHolder {

    /**
     * The lambda runs only on the first generatedComponent call, so the graph is created inside
     * onCreate rather than at construction.
     */
    private val componentManager = ApplicationComponentManager { AppComponents.create(this) }

    override fun componentManager(): GeneratedComponentManager<*> = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /**
     * MainScope combines a SupervisorJob with Dispatchers.Main, so launched blocks run on the main
     * thread and one failing child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    /**
     * WorkManager's JobScheduler jobs get IDs from 1000 to 2000, and it logs only at INFO and
     * above.
     */
    private val workConfiguration = WorkConfiguration.Builder()
        .setMinimumLoggingLevel(android.util.Log.INFO)
        .setJobSchedulerJobIdRange(1000, 2000)
        .build()

    /**
     * runCatching swallows any exception here, so if Firebase fails to initialize, startup
     * continues with Crashlytics left unconfigured.
     */
    protected fun initCrashlytics() {
        runCatching {
            FirebaseApp.initializeApp(this)

            if (AppConfig.getInstance().isDebug()) {
                // если дебаг - отправку отключаем
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            } else {
                // если релиз - включаем
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            }
        }
    }

    override fun getWorkManagerConfiguration(): WorkConfiguration = workConfiguration

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs after super.attachBaseContext, because SplitCompat needs the base context
        // already attached.
        SplitCompat.install(this)
    }

    /**
     * Stays unset until injection in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appBuildConfiguration: AppBuildConfiguration

    private fun plantDebugLogTree() {
        if (appBuildConfiguration.isDebug()) {
            Timber.plant(Timber.DebugTree())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must precede any use of instance, getInstance or appContext, which read this lateinit
        // field.
        context = this
        // The injected fields are filled before the startup below uses them (the analytics the
        // graph builds already read the companion context).
        (generatedComponent() as PriravikApplicationInjector).injectPriravikApplication(this)
        plantDebugLogTree()
        // Captured once at creation; nothing in this class updates it on later configuration
        // changes.
        isDarkTheme = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        NotificationHelper.createChannels(this)

        initCrashlytics()

        LanguageHandler.getInstance().restoreOverride(this)
        AppSettings.getInstance().initialize(this)
        // Registers a one-shot callback: the first created activity is recorded, then the callback
        // removes itself, so later activities are never tracked.
        runCatching {
            // Register activity lifecycle callbacks
            registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    trackActivityName(activity)
                    unregisterActivityLifecycleCallbacks(this)
                }
            })
        }.onFailure {
            it.printStackTrace()
        }

        // ProcessLifecycleOwner reports onStart when the app's first activity starts and onStop
        // after its last one stops; isStarted() reflects this flag.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onStart(owner: LifecycleOwner) {
                isForeground = true
                commonAnalytics.clearRemoteState()
            }

            override fun onStop(owner: LifecycleOwner) {
                isForeground = false
                commonAnalytics.reportRemoteConfigLoaded()
            }

        })

        // Initialize the AppsFlyer SDK
        val appsflyerKey = appBuildConfiguration.getAppsFlyerKey().takeIf { it.isNotEmpty() }

        if (appsflyerKey != null) {
            initAppsFlyer(appsflyerKey)
        }

        appIconManager.ensureIconEnabled(this)
    }

    protected fun initAppsFlyer(apiKey: String) {
        // Without a usable device ID, a fresh random UUID is used, so that user ID differs on
        // every launch.
        val uid = UiUtils.getDeviceId(this, debugManager)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        val appsFlyer = AppsFlyerLib.getInstance()
        val appConfig = AppConfig.getInstance()
        appsFlyer.setHost("", "appsflyersdk.com")
        appsFlyer.setCustomerUserId(uid)
        appsFlyer.setAndroidIdData(uid)
        // The SDK collects neither the Android ID nor the IMEI; uid is supplied in place of the
        // Android ID.
        appsFlyer.setCollectAndroidID(false)
        appsFlyer.setCollectIMEI(false)
        appsFlyer.setOutOfStore(appConfig.getOutOfStoreSource())
        if (appConfig.isDebug()) {
            appsFlyer.setDebugLog(true)
            appsFlyer.setLogLevel(AFLogger.LogLevel.INFO)
        }
        // The value is in seconds: 1200 s means launches less than 20 minutes apart count as one
        // session.
        appsFlyer.setMinTimeBetweenSessions(1200)
        // init must precede start, which begins tracking using the listener and settings above.
        appsFlyer.init(apiKey, AppsFlyerListener(), this)
        appsFlyer.start(this)
    }

    open fun initDependencies() {
        commonAnalytics.retryRemoteConfig()
        commonAnalytics.showRemoteConfigDialog(this)

        // Failures are logged; if reset or update throws, bindRemoteConfig still runs.
        launch(CoroutineExceptionHandler { _, e -> Timber.e(e) }) {
            runCatching {
                // Seven days is 604800 seconds. A launch 6 days and 23 hours after the last one
                // only updates, while a launch at 7 days or after a version change resets first.
                if (appLaunchRepository.isVersionChanged() || appLaunchRepository.getSecondsSinceLastLaunch() >= 7.toDuration(DurationUnit.DAYS).inWholeSeconds) {
                    resetRemoteConfigUseCase()
                }
                updateRemoteConfigUseCase()
            }.onFailure { Timber.e(it) }
            commonAnalytics.bindRemoteConfig(
                this@PriravikApplication,
                getStringFromRemoteConfigUseCase,
                getKeysFromRemoteConfigUseCase,
            )
        }

        // Read synchronously, without waiting for the remote config coroutine above.
        isFirstLaunch = appLaunchRepository.isFirstLaunch()
        if (isFirstLaunch) {
            notificationCenter.sendLoginReminder(this)
        }
    }

    companion object {
        var currentActivityName: String = ""
        var isForeground : Boolean = false
        /**
         * Renaming the JVM accessors avoids a clash with the isVisible() and setVisible()
         * functions below; instance's getter is renamed for the same reason against getInstance().
         */
        @get:JvmName("visibleFlag") @set:JvmName("visibleFlag")
        var isVisible : Boolean = false
        var isDarkTheme : Boolean = false
        var isFirstLaunch : Boolean = false

        /**
         * Set only in onCreate; any access before that throws.
         */
        lateinit var context: PriravikApplication

        @JvmStatic
        val instance: PriravikApplication
            @JvmName("instanceValue") get() = context

        @JvmStatic
        fun getInstance(): PriravikApplication = context

        @JvmStatic
        fun appContext(): Context = context.applicationContext

        /** True while the app is in the foreground. */
        @JvmStatic
        fun isStarted(): Boolean = isForeground

        @JvmStatic
        fun isVisible(): Boolean = isVisible

        @JvmStatic
        fun setVisible(visible: Boolean) {
            isVisible = visible
        }

        /**
         * The first non-null activity wins; once a name is stored, later calls change nothing.
         */
        fun trackActivityName(activity: Activity?) {
            if (currentActivityName.isEmpty() && activity != null) {
                currentActivityName = activity.localClassName
            }
        }
    }

    /**
     * Like appBuildConfiguration, these are filled only by the injectPriravikApplication call in
     * onCreate.
     */
    @Inject
    lateinit var debugManager: DebugManager
    @Inject
    lateinit var getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase
    @Inject
    lateinit var getKeysFromRemoteConfigUseCase: GetKeysFromRemoteConfigUseCase
    @Inject
    lateinit var resetRemoteConfigUseCase: ResetRemoteConfigUseCase
    @Inject
    lateinit var updateRemoteConfigUseCase: UpdateRemoteConfigUseCase
    @Inject
    lateinit var appIconManager: AppIconManager
    @Inject
    lateinit var pushHandler: PushHandler
    @Inject
    lateinit var appLaunchRepository: AppLaunchInfo
    @Inject
    lateinit var commonAnalytics: StartupTracker
    @Inject
    lateinit var networkAnalytics: NetworkAnalytics
    @Inject
    lateinit var notificationCenter: NotificationCenter
}
