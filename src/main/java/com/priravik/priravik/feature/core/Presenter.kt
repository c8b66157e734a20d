/*
 * Base presenter that holds its view weakly and keeps the scope given to attach, along with a
 * started SupervisorJob. attach must run first, because the view helpers read the lateinit ref.
 * launchWithView runs a block on the main thread with the view as receiver, only while the view is
 * active.
 */
package com.priravik.priravik.feature.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.ext.WeakHolder
import app.ext.weakHolderOf

import java.util.concurrent.CancellationException

abstract class Presenter<V: AttachableContext>() {

	protected var job: Job = SupervisorJob().apply {
		start()
	}

	protected lateinit var ref: WeakHolder<out V>
	protected lateinit var scope: CoroutineScope

	open fun currentJob(): Job = job

	open fun <V : AttachableContext> startJob(view: V?, any: Any?): Job {
		return job
	}

	suspend fun CoroutineScope.launchWhenViewActive(block: suspend V.() -> Unit) {
		withContext(Dispatchers.Main) {
			val view = ref.getOrCancel()
			if (view.isViewActive) {
				view.block()
			} else {
				// Cancellation ends this coroutine without exception handlers treating it as a
				// failure.
				throw CancellationException()
			}
		}
	}

	fun launchWithView(s: CoroutineScope, block: suspend V.() -> Unit) {
		s.launch {
			launchWhenViewActive(block)
		}
	}

	open fun attach(view: V, scope1: CoroutineScope) {
		ref = weakHolderOf(view)
		this.scope = scope1
	}

	suspend fun getStringResource(resId: Int): String {
		// Any failure, such as a call before attach or an inactive view, yields an empty string.
		return try {
			val view = ref.getOrCancel()
			view.takeIf { it.isViewActive }?.getViewContext()?.getString(resId).orEmpty()
		} catch (t: Throwable) {
			""
		}
	}

	/** True once a view was attached and it is still alive. */
	fun isViewAttached(): Boolean = ::ref.isInitialized && ref.get() != null

	open val isJobCompleted: Boolean
		get() = job.isCompleted
}
