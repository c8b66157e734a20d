/*
 * Base fragment that serves as a main-thread coroutine scope, bound to a Job that is created in
 * onCreate, replaced in onDestroyView and cancelled in onDestroy. onCreate attaches authPresenter
 * with this fragment as both view and scope, and onStart and onStop are passed on to it. Tasks
 * given to runWhenStarted before the fragment starts are queued and launched in onStart. Uncaught
 * coroutine failures go through onError and are recorded to Crashlytics.
 */
package com.priravik.priravik.feature.core

import app.auth.AuthPresenter
import app.auth.BaseView

import app.location.LocationCenter

import remoteconfig.EnumRemoteConfigUseCase
import remoteconfig.GetBooleanFromRemoteConfigUseCase
import remoteconfig.GetStringFromRemoteConfigUseCase

import debug.DebugManager

import account.storage.PictureCache

import network.NetworkManager

import strings.StringManager

import app.model.City

import errors.CoroutineException

import compat.ContextInstaller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priravik.priravik.api.WebSocketService
import com.priravik.priravik.exceptions.RestartAppException
import com.priravik.priravik.feature.services.tracking.TrackingService

import java.util.Vector
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewFragment : Fragment(), BaseView {

	private lateinit var job: Job
	/**
	 * Guards the lateinit job, so the destroy callbacks skip cancelling when onCreate never ran.
	 */
	private var jobCreated = false
	private var started = false
	private var stopped = true

	override fun isStarted() = started

	protected lateinit var apiService: WebSocketService

	protected lateinit var settingsCenter: NetworkManager

	protected lateinit var pictureCache: PictureCache

	protected lateinit var authPresenter: AuthPresenter

	protected lateinit var locationCenter: LocationCenter

	protected lateinit var debugManager: DebugManager

	lateinit var remoteStringManager: StringManager

	lateinit var getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase

	lateinit var getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase

	lateinit var getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase

	// Cancellations are rethrown into the catch block and reported like any other failure
	private fun handleCoroutineException(context: CoroutineContext, throwable: Throwable) {
		// Example: an IllegalStateException goes to onError, is rethrown and recorded; a
		// RestartAppException only reaches onError; an Error reaches onError as null, then is
		// recorded.
		try {
			throwable.printStackTrace()

			val ex = throwable.takeIf { it !is CancellationException }
			if (ex != null) {
				// onError runs first; a throwable that is not a RestartAppException is then rethrown
				// into the catch block so it is recorded.
				onError(throwable as? Exception)
				if (ex !is RestartAppException) {
					throw ex
				}
			} else {
				throw throwable
			}
		} catch (t: Throwable) {
			// Wrapping with the concrete subclass name lets the report show which screen the
			// coroutine failed in.
			val exception = CoroutineException(this.javaClass.name, t)
			try {
				FirebaseCrashlytics.getInstance().recordException(exception)
			} catch (t2: Throwable) {
				t2.printStackTrace()
			}
		}
	}

	//region Lifecycle Callbacks
	override fun onAttach(context: Context) {
		super.onAttach(context)
		ContextInstaller.install(context)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		job = Job()
		jobCreated = true
		// authPresenter must be assigned before onCreate, or the lateinit read throws; the
		// unchecked cast lets it be attached with this fragment as both view and scope.
		@Suppress("UNCHECKED_CAST")
		(authPresenter as Presenter<BaseView>).attach(this, this)
	}

	override fun onDestroy() {
		super.onDestroy()
		if (jobCreated) {
			job.cancel()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		if (jobCreated) {
			job.cancel()
			// A cancelled parent would cancel every later launch at once, so a fresh Job lets
			// coroutines run after the view is recreated; tasks queued for the old view are
			// dropped.
			job = Job()
		}
		pendingTasks.clear()
	}

	override fun onStart() {
		super.onStart()
		started = true
		stopped = false
		authPresenter.onStart()

		val iterator = pendingTasks.listIterator()
		while (iterator.hasNext()) {
			val task = iterator.next()
			// Each task is removed before its launch, so it is tried once; if the fragment stops
			// or loses its view before the coroutine runs, the task is dropped rather than queued
			// again.
			iterator.remove()
			launch {
				if (isViewActive && isStarted()) {
					task.run()
				}
			}
		}
	}

	override fun onStop() {
		super.onStop()
		started = false
		stopped = true

		authPresenter.onStop()
	}
	//endregion

	//region AttachableContext Implementation
	override fun getViewContext(): Context? = getContext()

	override val isAlive: Boolean
		get() = isViewActive

	override val isViewActive: Boolean
		get() = activity != null &&
			activity?.isFinishing == false &&
			isAdded && !isRemoving
	//endregion

	open fun onReady() {}

	//region AuthView Implementation
	override fun onActionReceived(action: String, uri: Uri?) {}

	override fun onCitySelected(city: City, fromPoint: Boolean): Boolean {
		return false
	}

	override fun onError(e: Exception?) {
		// Other exceptions, and a restart while TrackingService is running, are ignored here.
		if (e is RestartAppException && !TrackingService.isServiceRunning(activity)) {
			// Relaunch the app from its launch intent as a fresh task
			val intent =
				this.activity?.packageManager?.getLaunchIntentForPackage(this.activity?.packageName ?: "")
			if (intent == null) {
				return
			}
			if (this.activity != null) {
				ActivityCompat.finishAffinity(this.requireActivity())
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			this.startActivity(intent)
		}
	}
	//endregion

	//region CoroutineScope Implementation
	override val coroutineContext: CoroutineContext
		get() = job + Dispatchers.Main + CoroutineExceptionHandler { context, throwable ->
			handleCoroutineException(context, throwable)
		}
	//endregion

	//region Pending Tasks
	private val pendingTasks = Vector<Runnable>()

	/**
	 * Runs the task synchronously when started; otherwise it is queued, and a task queued twice
	 * runs twice at the next onStart.
	 */
	open fun runWhenStarted(task: Runnable) {
		if (started) {
			task.run()
		} else {
			pendingTasks.add(task)
		}
	}
	//endregion
}
