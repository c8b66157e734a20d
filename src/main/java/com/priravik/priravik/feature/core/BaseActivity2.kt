/*
 * Base activity that wires Hilt injection, locale, a main-thread coroutine scope and the auth
 * presenter into every screen derived from it. onCreate injects the fields, attaches the
 * presenter, creates the coroutine job and, on the first activity only, asks the application to
 * initialise its dependencies. Between onStart and onStop the activity is registered for socket
 * messages, which handleSocketMessage forwards to the overridable onMessage. Coroutine failures go
 * through UiExceptionHandler to onError on the UI thread, and onDestroy cancels the job.
 * setContentViewSafely turns a layout inflation failure into finishing this screen or restarting
 * the whole app.
 */
package com.priravik.priravik.feature.core

import javax.inject.Inject
import analytics.AnalyticsProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.priravik.priravik.di.ActivityInjection
import com.priravik.priravik.di.FragmentInjection
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.auth.AuthPresenter
import app.auth.BaseView
import cache.MemoryCache
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priravik.base.R
import com.priravik.priravik.PriravikApplication
import com.priravik.priravik.api.ParamsProvider
import com.priravik.priravik.api.WebSocketService
import com.priravik.priravik.exceptions.RestartAppException
import com.priravik.priravik.feature.auth.AuthView
import com.priravik.priravik.feature.services.tracking.TrackingService
import com.priravik.priravik.feature.splash.SplashScreen
import app.notification.LanguageHandler
import app.notification.NotificationCenter
import common.UiHelpers
import compat.ContextInstaller
import debug.DebugManager
import errors.CoroutineException
import app.ext.ViewUtils
import app.hosts.HostsRepository
import app.interactor.SocketMessageHandler
import app.interactor.NotificationsInteractor
import app.interactor.SettingsInteractor
import app.interactor.SocketMessagesInteractor
import app.location.LocationCenter
import app.model.City
import network.NetworkManager
import app.prefs.AppPreferences
import strings.StringManager
import app.repository.TripsLocalDataSource
import account.storage.PictureCache
import account.storage.UserPreferencesCache
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseActivity2 : AppCompatActivity(), BaseView, SocketMessageHandler, AnalyticsProvider,
    GeneratedComponentManagerHolder {

    /** The activity component, as Hilt's generated base of an @AndroidEntryPoint activity keeps it. */
    private val hiltComponentManager by lazy { ActivityComponentManager(this) }

    /**
     * The lazy manager creates the activity component on first request and returns the same
     * instance after that.
     */
    override fun componentManager(): GeneratedComponentManager<*> = hiltComponentManager

    override fun generatedComponent(): Any = componentManager().generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = if (application is GeneratedComponentManager<*>) {
            // The Hilt factory is used only when the application itself holds a generated
            // component; otherwise the stock AppCompat factory is returned unchanged.
            DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)
        } else {
            super.defaultViewModelProviderFactory
        }

    companion object {

        // Application dependencies are initialized once, by the first created activity
        private var initialized = true

        /**
         * Prints the error, then hands it to onError on the UI thread. A CancellationException is
         * rethrown inside the try, so the catch wraps it in a CoroutineException named after the
         * activity class and records it to Crashlytics. The same happens if posting to the UI
         * thread fails.
         */
        private fun handleCoroutineException(activity: BaseActivity2, context: CoroutineContext, e: Throwable) {
            try {
                // try to log error
                e.printStackTrace()

                // cancellation is not shown to the user, it is reported below instead
                if (e is CancellationException) {
                    throw e
                }

                activity.runOnUiThread {
                    reportExceptionOnUiThread(activity, activity, e)
                }
            } catch (sub: Throwable) {
                val s = CoroutineException(activity.javaClass.name, sub)
                try {
                    FirebaseCrashlytics.getInstance().recordException(s)
                } catch (sub2: Throwable) {
                    sub2.printStackTrace()
                }
            }
        }

        /**
         * Non-Exception throwables such as Error reach onError as null. Anything onError throws is
         * swallowed so the handler cannot crash the UI thread.
         */
        private fun reportExceptionOnUiThread(outer: BaseActivity2, activity: BaseActivity2, e: Throwable) {
            try {
                activity.onError(e as? Exception)
            } catch (sub: Throwable) {
            }
        }
    }

    @Inject
    lateinit var clientConfig: UserPreferencesCache
    @Inject
    lateinit var mNotificationCenter: NotificationCenter
    @Inject
    lateinit var mNewLocalDataSource: TripsLocalDataSource
    @Inject
    lateinit var mNetworkManager: NetworkManager
    @Inject
    lateinit var mWebSocketService: WebSocketService
    @Inject
    lateinit var socketMessagesInteractor: SocketMessagesInteractor
    @Inject
    lateinit var notificationsInteractor: NotificationsInteractor
    @Inject
    lateinit var pictureCache: PictureCache
    @Inject
    lateinit var memoryCache: MemoryCache
    @Inject
    lateinit var paramsProvider: ParamsProvider
    @Inject
    lateinit var hostManager: HostsRepository
    @Inject
    lateinit var mPrefs: AppPreferences
    @Inject
    lateinit var authPresenter: AuthPresenter
    @Inject
    lateinit var settingsInteractor: SettingsInteractor
    @Inject
    lateinit var locationCenter: LocationCenter
    @Inject
    lateinit var debugManager: DebugManager
    @Inject
    lateinit var remoteStringManager: StringManager

    /**
     * Assigned only in onCreate, so reading coroutineContext before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var job: Job
    /**
     * Set once job exists, so onDestroy cancels only a job that was actually created.
     */
    private var ready = false

    private var enabled = false
    private var notifyOnStart = true

    /**
     * False as soon as finish() has been called, not only after destruction.
     */
    override val isAlive: Boolean
        get() = !isFinishing && !isDestroyed

    open val isSystemBarsEnabled: Boolean
        get() = true

    open val isNavBarShadowEnabled: Boolean
        get() = true

    open val isEnabled: Boolean
        get() = enabled

    override fun getViewContext(): Context = this

    override fun isStarted(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)


    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + UiExceptionHandler(this)

    /**
     * onCreate resets this to true, so a subclass must call it after super.onCreate. The value is
     * handed to the auth presenter in onStart.
     */
    open fun setNotifyOnStart(notify: Boolean) {
        notifyOnStart = notify
    }

    /**
     * Also reset to true by onCreate, so a false set before super.onCreate does not survive.
     */
    open fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    /**
     * Skipped while finishing or in multi-window mode, and any exception is swallowed. From API 28
     * it only sets the system divider colour: BlackDivider when the shadow is wanted, otherwise
     * the current navigation bar colour, so the divider blends in. Below API 28 it finds or adds a
     * vNavBarShadow view to the content root and shows or hides it.
     */
    protected fun updateNavigationBarStyle() {
        try {
            val activity = this
            if (activity.isAlive && !activity.isInMultiWindowMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val window = getWindow()
                    if (window != null) {
                        val color: Int
                        if (isNavBarShadowEnabled) {
                            color = ContextCompat.getColor(activity, R.color.BlackDivider)
                        } else {
                            val activityWindow = activity.getWindow()
                            color = if (activityWindow != null) activityWindow.getNavigationBarColor() else 0
                        }
                        window.setNavigationBarDividerColor(color)
                    }
                } else {
                    val content = findViewById<View>(android.R.id.content)
                    var shadow: View? =  if (content != null) content.findViewById<View>(R.id.vNavBarShadow) else null

                    if (isNavBarShadowEnabled) {
                        if (shadow == null) {
                            // The view is inflated against the content root but not attached at
                            // once, so the parent's LayoutParams are created before addView places
                            // it.
                            shadow = LayoutInflater.from(this).inflate(R.layout.view_nav_bar_shadow, content as? ViewGroup, false);
                            (content as? ViewGroup)?.addView(shadow)

                            val params = shadow?.layoutParams
                            // Bottom gravity applies only when the content root is a FrameLayout;
                            // with other parents the shadow keeps its inflated position.
                            var wm: FrameLayout.LayoutParams? = if ((params is FrameLayout.LayoutParams)) params else null
                            wm?.gravity = Gravity.BOTTOM
                            shadow?.requestLayout()
                        }

                        // The shadow is transparent unless the window draws with
                        // FLAG_LAYOUT_NO_LIMITS, where content runs under the bar and needs the
                        // computed shadow colour.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || (window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
                            ViewUtils.setShadowColor(shadow, 0)
                        } else {
                            ViewUtils.setShadowColor(shadow, UiHelpers.getNavBarShadowColor(this))
                        }

                        ViewUtils.show(shadow)
                    } else {
                        ViewUtils.hide(shadow)
                    }
                }
            }
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Clears the presenter's restarting flag, then starts SplashScreen from the application
     * context with restart_application=true. NEW_TASK is required for a non-activity context, and
     * CLEAR_TASK empties the existing task. The tracking service is stopped afterwards.
     */
    fun restartApplication() {
        authPresenter.isRestarting = false

        val application = PriravikApplication.getInstance()
        val intent = Intent(application, SplashScreen::class.java)
        intent.putExtra("restart_application", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        application.startActivity(intent)
        TrackingService.stop(application)
    }

    /**
     * Returns false when setContentView throws. If the app is visible, only this activity
     * finishes. Otherwise the app is marked visible, this task's activities are finished and the
     * app is restarted. Navigation bar styling runs only after a successful layout.
     */
    open fun setContentViewSafely(@LayoutRes layoutResID: Int): Boolean {
        var error: Throwable? = null
        try {
            setContentView(layoutResID)
        } catch (e: Throwable) {
            error = e
        }

        var success = true
        if (error != null) {
            success = false
            error.printStackTrace()
            if (PriravikApplication.isVisible()) {
                finish()
            } else {
                PriravikApplication.setVisible(true)
                ActivityCompat.finishAffinity(this)
                restartApplication()
            }
        }
        if (success) {
            updateNavigationBarStyle()
        }
        return success
    }

    /**
     * Same failure handling as the layout-resource overload, for a prebuilt view.
     */
    open fun setContentViewSafely(view: View): Boolean {
        var error: Throwable? = null
        try {
            setContentView(view)
        } catch (e: Throwable) {
            error = e
        }

        var success = true
        if (error != null) {
            success = false
            error.printStackTrace()
            if (PriravikApplication.isVisible()) {
                finish()
            } else {
                PriravikApplication.setVisible(true)
                ActivityCompat.finishAffinity(this)
                restartApplication()
            }
        }
        if (success) {
            updateNavigationBarStyle()
        }
        return success
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale is applied to the base context before the framework stores it, so every
        // resource lookup by this activity uses the selected language.
        super.attachBaseContext(UiHelpers.applyLocaleContext(newBase, LanguageHandler.getInstance().currentLocale))
        ContextInstaller.install(this)
    }

    /**
     * Entry point for the socket interactor while the activity is registered between onStart and
     * onStop.
     */
    override fun handleSocketMessage(message: Any): Boolean = onMessage(message)

    open fun onMessage(message: Any): Boolean {
        return false
    }

    override fun onActionReceived(action: String, uri: Uri?) {
        // do nothing
    }

    open fun onSyncRequested() {
        // override me
    }

    override fun onCitySelected(city: City, fromPoint: Boolean): Boolean {
        return false
    }

    override fun onStart() {
        super.onStart()
        // Must be copied before presenter.onStart so the presenter reads the current flag when it
        // starts.
        authPresenter.notifyOnStart = notifyOnStart
        // Subscribes to the session (onStop detaches), as BaseViewFragment does.
        authPresenter.onStart()
        // Paired with unregister in onStop, so socket messages reach onMessage only while the
        // activity is started.
        socketMessagesInteractor.register(this)
    }

    override fun onStop() {
        super.onStop()
        authPresenter.onStop()
        socketMessagesInteractor.unregister(this)
    }

    /**
     * Only a RestartAppException triggers any action, and only when the tracking service is not
     * running. The activity's task is then finished and the launcher activity is started again.
     * Other errors are ignored here, and nothing happens if the package has no launch intent.
     */
    override fun onError(e: Exception?) {
        if (e is RestartAppException && !TrackingService.isServiceRunning(applicationContext)) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
                ActivityCompat.finishAffinity(this)

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applies the locale to this activity's own resources as well as the base context set in
        // attachBaseContext.
        UiHelpers.applyLocaleContext(this, LanguageHandler.getInstance().currentLocale)
        if (application is GeneratedComponentManager<*>) {
            // Registered before super.onCreate so fragments restored from saved state are injected
            // as they are created. true extends the callbacks to nested child fragments.
            supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentInjection, true)
        }
        super.onCreate(savedInstanceState)
        // Activities with a generated base are injected by it during super.onCreate; the others here.
        if (!::authPresenter.isInitialized && application is GeneratedComponentManager<*>) {
            ActivityInjection.inject(this)
        }

        (authPresenter as Presenter<AuthView>).attach(this, this)

        if (isSystemBarsEnabled) {
            PriravikApplication.trackActivityName(this)
        }

        // Each onCreate makes a fresh job and resets both flags, overriding earlier setter calls.
        job = Job()
        ready = true
        notifyOnStart = true
        enabled = true

        if (initialized) {
            initialized = false
            val app = applicationContext
            if (app is PriravikApplication) {
                app.initDependencies()
            }
        }
    }

    /**
     * Cancelling the job stops every coroutine launched in this activity's scope. ready is false
     * if onCreate never reached the job assignment, and then the cancel is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (ready) {
            job.cancel()
        }
    }

    /**
     * Registered under the CoroutineExceptionHandler key, so uncaught failures in coroutines
     * launched from this activity are routed to handleCoroutineException with this activity.
     */
    private class UiExceptionHandler(private val activity: BaseActivity2) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            handleCoroutineException(activity, context, exception)
        }
    }
}
