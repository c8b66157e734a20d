/*
 * Gives a RecyclerView adapter its own coroutine scope on the main dispatcher, with a lifetime
 * that follows attachment to a RecyclerView. The scope's Job is replaced on attach and cancelled
 * on detach. Uncaught exceptions from its coroutines are printed instead of crashing the app.
 */
package app.ui.adapters

import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class CoroutineScopedAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>(), CoroutineScope {
    private var job: Job = Job()

    /**
     * Built on every read, so launches after a reattach pick up the new job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + CoroutineExceptionLogger()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Cancels coroutines from any earlier attachment before starting a fresh job.
        job.cancel()
        job = Job()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Coroutines launched after this and before the next attach join a cancelled job and are
        // cancelled at once.
        job.cancel()
    }

    private class CoroutineExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
}
