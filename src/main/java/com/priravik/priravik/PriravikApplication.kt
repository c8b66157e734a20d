package com.priravik.priravik

import app.analytics.NetworkAnalytics
import app.analytics.StartupTracker

import remoteconfig.GetKeysFromRemoteConfigUseCase
import remoteconfig.GetStringFromRemoteConfigUseCase
import remoteconfig.ResetRemoteConfigUseCase
import remoteconfig.UpdateRemoteConfigUseCase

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

import androidx.lifecycle.G_2
import androidx.lifecycle.e_2
import androidx.lifecycle.s_2
import androidx.work.c_2

import com.appsflyer.AFLogger
import com.appsflyer.AppsFlyerLib

import com.google.firebase.crashlytics.a_2
import com.google.firebase.f_2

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

open class PriravikApplication : Application(), CoroutineScope, c_2.c_3 {

    /**
     * Nothing here cancels this scope, so coroutines launched from it run on the main dispatcher
     * for the life of the process.
     */
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    private val workConfiguration = c_2.a_2()
        .q(android.util.Log.INFO)
        .p(1000, 2000)
        .a()

    protected fun initCrashlytics() {
        runCatching {
            f_2.s(this)

            if (AppConfig.getInstance().isDebug()) {
                // если дебаг - отправку отключаем
                a_2.a().e(false)
            } else {
                // если релиз - включаем
                a_2.a().e(true)
            }
        }
    }

    override fun a(): c_2 = workConfiguration

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        i0.a_2.l(this)
        f2.a_2.a(this)
    }

    /**
     * Must be assigned before onCreate, which reads it through plantDebugLogTree and for the
     * AppsFlyer key.
     */
    lateinit var appBuildConfiguration: AppBuildConfiguration

    private fun plantDebugLogTree() {
        if (appBuildConfiguration.isDebug()) {
            aa.a_2.a.r(aa.a_2.a_3())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so later startup steps can reach the companion context; reading it before
        // onCreate throws.
        context = this
        plantDebugLogTree()
        // Read once at start; nothing in this class updates it if night mode changes later.
        isDarkTheme = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        NotificationHelper.createChannels(this)

        initCrashlytics()

        LanguageHandler.getInstance().restoreOverride(this)
        AppSettings.getInstance().initialize(this)
        runCatching {
            // Register activity lifecycle callbacks
            registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
                // Unregisters after the first created activity, so only that activity's name is
                // ever recorded.
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    trackActivityName(activity)
                    unregisterActivityLifecycleCallbacks(this)
                }
            })
        }.onFailure {
            it.printStackTrace()
        }

        G_2.i.a().lifecycle.a(object : e_2 {

            override fun onStart(owner: s_2) {
                isForeground = true
                commonAnalytics.clearRemoteState()
            }

            override fun onStop(owner: s_2) {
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
        // With no usable device id, a fresh random UUID is generated on every launch, so the
        // customer id can differ between launches.
        val uid = UiUtils.getDeviceId(this, debugManager)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        val appsFlyer = AppsFlyerLib.getInstance()
        val appConfig = AppConfig.getInstance()
        appsFlyer.setHost("", "appsflyersdk.com")
        appsFlyer.setCustomerUserId(uid)
        appsFlyer.setAndroidIdData(uid)
        // Android ID and IMEI are not collected; the uid above is passed as Android ID data
        // instead.
        appsFlyer.setCollectAndroidID(false)
        appsFlyer.setCollectIMEI(false)
        appsFlyer.setOutOfStore(appConfig.getOutOfStoreSource())
        if (appConfig.isDebug()) {
            appsFlyer.setDebugLog(true)
            appsFlyer.setLogLevel(AFLogger.LogLevel.INFO)
        }
        // In seconds: 1200 s is 20 minutes.
        appsFlyer.setMinTimeBetweenSessions(1200)
        appsFlyer.init(apiKey, AppsFlyerListener(), this)
        // Must follow init, which sets the key and listener.
        appsFlyer.start(this)
    }

    open fun initDependencies() {
        commonAnalytics.retryRemoteConfig()
        commonAnalytics.showRemoteConfigDialog(this)

        // The empty handler drops every failure; if reset or update throws, bindRemoteConfig is
        // skipped without a trace.
        launch(CoroutineExceptionHandler { _, _ -> }) {
            // 7 days is 604800 seconds; a version change or a week since the last launch forces a
            // reset before updating.
            if (appLaunchRepository.isVersionChanged() || appLaunchRepository.getSecondsSinceLastLaunch() >= 7.toDuration(DurationUnit.DAYS).inWholeSeconds) {
                resetRemoteConfigUseCase()
            }
            updateRemoteConfigUseCase()
            commonAnalytics.bindRemoteConfig(
                this@PriravikApplication,
                getStringFromRemoteConfigUseCase,
                getKeysFromRemoteConfigUseCase,
            )
        }

        // Runs right away, without waiting for the remote config coroutine above.
        isFirstLaunch = appLaunchRepository.isFirstLaunch()
        if (isFirstLaunch) {
            notificationCenter.sendLoginReminder(this)
        }
    }

    companion object {
        var currentActivityName: String = ""
        var isForeground : Boolean = false
        var isVisible : Boolean = false
        var isDarkTheme : Boolean = false
        var isFirstLaunch : Boolean = false

        lateinit var context: PriravikApplication

        fun trackActivityName(activity: Activity?) {
            // Keeps only the first non-null activity name; later calls do nothing once it is set.
            if (currentActivityName.isEmpty() && activity != null) {
                currentActivityName = activity.localClassName
            }
        }
    }

    lateinit var debugManager: DebugManager
    lateinit var getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase
    lateinit var getKeysFromRemoteConfigUseCase: GetKeysFromRemoteConfigUseCase
    lateinit var resetRemoteConfigUseCase: ResetRemoteConfigUseCase
    lateinit var updateRemoteConfigUseCase: UpdateRemoteConfigUseCase
    lateinit var appIconManager: AppIconManager
    lateinit var pushHandler: PushHandler
    lateinit var appLaunchRepository: AppLaunchInfo
    lateinit var commonAnalytics: StartupTracker
    lateinit var networkAnalytics: NetworkAnalytics
    lateinit var notificationCenter: NotificationCenter
}
