/*
 * Base for Android services that act as an auth view. Injected collaborators are set by the
 * injector, and onCreate wires the service up. onCreate first builds a supervisor job, then
 * attaches the service to the auth presenter and runs an auth check. Coroutines launched on the
 * service run on the main dispatcher under that job. Any uncaught failure goes through
 * reportException. onDestroy detaches the presenter and cancels the job, which stops every
 * coroutine still running on the service.
 */
package com.priravik.priravik.feature.core

import javax.inject.Inject
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.net.Uri
import app.auth.AuthPresenter
import app.auth.BaseView
import account.storage.PictureCache
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priravik.priravik.api.WebSocketService
import com.priravik.priravik.feature.auth.AuthView
import errors.CoroutineException
import app.model.City
import network.NetworkManager
import app.notification.LanguageHandler
import app.notification.NotificationCenter
import app.notification.UiUtils
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class BaseService : Service(), BaseView {

    @Inject
    lateinit var mNotificationCenter: NotificationCenter

    @Inject
    lateinit var networkManager: NetworkManager

    @Inject
    lateinit var mWebSocketService: WebSocketService

    @Inject
    lateinit var mPictureCache: PictureCache

    @Inject
    lateinit var authPresenter: AuthPresenter

    override fun isStarted() = true

    override fun getViewContext(): Context = this

    override val isAlive: Boolean
        get() = true

    /**
     * A new exception handler is built on each read. The job is lateinit, so reading this before
     * onCreate throws, and nothing may be launched on the service until then.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + CoroutineExceptionHandler { context, exception ->
            reportException(context, exception)
        }

    private lateinit var job: Job
    /**
     * Records whether onCreate has assigned the job, so onDestroy cancels only a job that exists.
     */
    private var jobStarted = false

    companion object ServiceHelper {
        /**
         * Returns true only when a running service matches both this app's package name and the
         * given class name. A null context, a missing ActivityManager or a failing query all yield
         * false.
         */
        @Synchronized
        fun isServiceRunning(context: Context?, serviceClass: Class<*>): Boolean {
            val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val list = try {
                // Asks for every running service by passing the largest possible count. Any
                // exception here is treated as an empty result.
                manager?.getRunningServices(Integer.MAX_VALUE)
            } catch (e: Exception) {
                null
            }
            list?.forEach {
                if (context?.packageName == it.service.packageName && serviceClass.name == it.service.className) {
                    return true
                }
            }
            return false
        }
    }

    override fun onActionReceived(action: String, uri: Uri?) {
        // do nothing
    }

    override fun onCreate() {
        UiUtils.applyLocale(this, LanguageHandler.getInstance().locale)
        super.onCreate()
        // The job is created before the presenter is attached and checkAuth runs, so the scope is
        // usable by the time they run.
        job = SupervisorJob()
        jobStarted = true
        (authPresenter as Presenter<AuthView>).attach(this, this)
        authPresenter.checkAuth()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is detached before the job is cancelled.
        authPresenter.detach()
        if (jobStarted) job.cancel()
    }

    override fun onCitySelected(city: City, fromPoint: Boolean) = false

    // Cancellations are rethrown into the catch block and reported like other failures.
    private fun reportException(coroutineContext: CoroutineContext, throwable: Throwable) {
        try {
            throwable.printStackTrace()
            when {
                // For an Error, the safe cast yields null and showError receives null. If
                // showError itself throws, that failure is also wrapped and recorded.
                throwable !is CancellationException -> showError(throwable as? Exception)
                else -> throw throwable
            }
        } catch (t: Throwable) {
            val exception = CoroutineException(javaClass.name, t)
            try {
                // Recording is guarded, so a failure to report cannot escape the handler.
                FirebaseCrashlytics.getInstance().recordException(exception)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
