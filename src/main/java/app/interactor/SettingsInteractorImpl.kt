/*
 * Loads a location config once, choosing a remote or local source and falling back to local
 * storage, then picks an app language and downloads its Play split-install language pack when it
 * is missing. It also lists languages and delivery info, and uploads the push token. loadSettings
 * runs under a mutex, so concurrent callers share one load and one language choice. The cached
 * settings field is read only through currentSettings, so every getter sees the debug override.
 * Token uploads run as a GlobalScope job, and each new call restarts that job.
 */
package app.interactor

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import debug.DebugFlags
import debug.DebugManager
import app.model.AppLanguage
import app.model.LocationConfig
import result.Result
import app.model.SuggestAddressParams
import app.notification.LanguageHandler
import app.notification.UiUtils
import app.prefs.AppPreferences
import app.repository.LocalDataSource
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.priravik.priravik.api.PriravikApi
import usecase.GetPushTokenUseCase
import com.priravik.priravik.feature.debug.DebugOverride
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SettingsInteractorImpl(
    private val context: Context,
    private val debugManager: DebugManager,
    private val serverApi: PriravikApi,
    private val localDataSource: LocalDataSource,
    private val prefs: AppPreferences,
    private val getPushTokenUseCase: GetPushTokenUseCase,
): SettingsInteractor {
    /**
     * Cached config, null until a load yields a value. Once it is set, later loadSettings calls
     * skip fetching even when remote is true.
     */
    private var settings: LocationConfig? = null
    private val mutex = Mutex()
    /**
     * Most recent upload job. sendToken cancels it before launching a new one, so a send still in
     * its delay is dropped in favour of the newer call.
     */
    private var loadJob: Job? = null

    override suspend fun loadSettings(remote: Boolean): LocationConfig? {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                // If both sources return null, settings stays null and the next call tries again.
                if (settings == null) {
                    var configResponse: LocationConfig?
                    if (remote) {
                        configResponse = serverApi.getLocationConfig()
                    } else {
                        configResponse = localDataSource.getSettings()
                    }
                    // A null remote result falls back to local storage. Any non-null result is
                    // saved locally, even one that was just read from there.
                    if (configResponse == null) {
                        configResponse = localDataSource.getSettings()
                    } else {
                        localDataSource.saveSettings(configResponse)
                    }
                    settings = configResponse
                }

                // setting up languange
                if (LanguageHandler.instance.selectedLanguage == null) {
                    val defLang = getDefaultLocale()
                    if (defLang == null) {
                        applyDeviceLocale()
                    } else {
                        // The result is 1 when the pack was installed, 0 when it is already
                        // present or the language is empty, and -1 when the install failed or was
                        // cancelled; -1 falls back to the device locale.
                        when (loadLanguagePackIfNeeded(defLang)) {
                            -1 -> applyDeviceLocale()
                            0,1 -> setLocale(defLang)
                        }
                    }
                }

                currentSettings()
            }
        }
    }

    /**
     * Suspends until a state listener or the task's failure listener resumes it. Both can fire for
     * one failure, and a second resume throws, which runCatching absorbs.
     */
    private suspend fun loadLanguagePackIfNeeded(locale: AppLanguage): Int {
        return withContext(Dispatchers.IO) {
            suspendCoroutine { cont ->
                val manager = SplitInstallManagerFactory.create(context)
                // An installed or empty language needs no download and resumes with 0 at once.
                if(!manager.installedLanguages.contains(locale.language) && locale != AppLanguage.empty) {
                    val request = SplitInstallRequest.newBuilder()
                        .addLanguage(Locale.forLanguageTag(locale.language))
                        .build()
                    val listener = object: SplitInstallStateUpdatedListener{
                        override fun onStateUpdate(state: SplitInstallSessionState) {
                            if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                                manager.unregisterListener(this)
                                runCatching { cont.resume(1) }
                            }
                            if (state.status() == SplitInstallSessionStatus.CANCELED ||
                                state.status() == SplitInstallSessionStatus.FAILED) {
                                manager.unregisterListener(this)
                                runCatching { cont.resume(-1) }
                            }
                        }
                    }
                    // The listener is registered before startInstall so that state updates for the
                    // new session reach it.
                    manager.registerListener(listener)
                    val installTask = manager.startInstall(request)
                    installTask.addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            manager.unregisterListener(listener)
                            runCatching { cont.resume(-1) }
                        }
                    })
                } else
                    runCatching { cont.resume(0) }
            }
        }
    }
    /**
     * Maps the device locale to the closest configured language through findLanguage. Nothing
     * happens when there is no current locale.
     */
    private fun applyDeviceLocale() {
        val currLanguage = LanguageHandler.instance.currentLocale
        if (currLanguage != null) {
            setLocale(findLanguage(currLanguage.language, currLanguage.country))
        }

    }

    /**
     * The token is stored in prefs only when non-blank. A null token is still sent, so the server
     * receives the reason and message.
     */
    private fun sendToken(token: String?, reason: String? = null, message: String? = null) {
        loadJob?.cancel()
        loadJob = GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            if(!token.isNullOrBlank())
                prefs.pushToken = token
            // The five-second wait is the window in which a newer call cancels this upload.
            delay(5_000)
            val advId = UiUtils.getAdvertisingId(context)
            val uid = UiUtils.getAppsFlyerUid(context)
            // Disabled notifications replace any given reason with "USERBLOCKED".
            val error = if (!NotificationManagerCompat.from(context).areNotificationsEnabled()
            ) "USERBLOCKED"
            else reason
            serverApi.sendPushToken(
                token = token,
                advertId = advId,
                appsFlyerUserId = uid,
                reason = error,
                message = message
            )
        }
    }

    /**
     * A given token is sent directly. Otherwise the first emission of the use case is used:
     * success supplies the token, and failure sends a null token with reason "fail" and the error
     * message as message.
     */
    override suspend fun sendPushToken(token: String?, afterAuth: Boolean) {
        withContext(Dispatchers.IO) {
            if (!token.isNullOrBlank()) {
                sendToken(token)
            } else {
                val result = getPushTokenUseCase().first()
                val push = (result as? Result.Success)?.value?.value
                val error = if (result is Result.Failure) "fail" else null
                val reason = (result as? Result.Failure)?.error?.message
                sendToken(push, error, reason)
            }
        }
    }

    override fun setLocale(locale: AppLanguage) {
        LanguageHandler.instance.setSelectedLanguage(locale)
    }

    override fun currentSettings(): LocationConfig? {
        // When the debug override yields null, the real settings are returned.
        return DebugOverride.overrideValue(
            settings,
            LocationConfig::class.java,
            debugManager.get(DebugFlags.SettingsOverride)
        ) ?: settings
    }

    /**
     * Matches by language first, preferring an exact country. For language "en" and country "GB"
     * with [en-US, en-GB], en-US is held until en-GB matches and ends the loop. With "AU", en-US
     * is kept. With no language match, the config's default language is used, or else
     * AppLanguage.empty.
     */
    fun findLanguage(language: String, country: String?): AppLanguage {
        var lang = AppLanguage.empty
        for (loc in getLanguages()) {
            if (loc.language == language) {
                if (!country.isNullOrEmpty()) {
                    if (loc.country == country) {
                        lang = loc
                        break;
                    } else {
                        if (lang == AppLanguage.empty)
                            lang = loc
                    }
                } else {
                    if (lang == AppLanguage.empty)
                        lang = loc
                }
            }
        }
        if (lang == AppLanguage.empty) {
            getDefaultLocale()?.let { lang = it }
        }
        return lang

    }

    override fun getLanguages(): List<AppLanguage> {
        // A missing or empty list falls back to AppLanguage.defaults.
        return currentSettings()?.languages.takeIf {
            !it.isNullOrEmpty()
        }
            ?: AppLanguage.defaults
    }

    override fun getLanguageNames(): List<String> {
        // A missing flag counts as false. When the flag is set, names carry their codes, as in
        // "English (en-US)".
        val debug = debugManager.get(DebugFlags.ShowLanguageCodes) ?: false
        return getLanguages().map {
            if(!debug) it.name else "${it.name} (${it.language}-${it.country})"
        }.toList()
    }

    override fun getDeliveryInfo(): SuggestAddressParams? {
        return currentSettings()?.deliveryInfo
    }

    /**
     * Null when no settings are loaded or none define a default language.
     */
    fun getDefaultLocale(): AppLanguage? {
        return currentSettings()?.defaultLanguage
    }

    companion object
}
