package base

import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the app's screens: a coroutine scope tied to the fragment's lifecycle, messages as
 * snackbars, and hooks for login and deep-link actions. The generated `*Base` subclass of a Hilt
 * screen overrides [inject].
 */
abstract class BaseFragment(@androidx.annotation.LayoutRes contentLayoutId: Int = 0) : Fragment(contentLayoutId), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    protected open fun inject() {}

    fun isViewActive(): Boolean = isAdded && !isDetached && view != null && activity?.isFinishing == false

    /**
     * Runs [block] now when the view exists, otherwise once the view is created. Blocks queued
     * for a view that never comes are dropped with the fragment.
     */
    fun runWhenReady(block: () -> Unit) {
        if (view != null) {
            block()
            return
        }
        viewLifecycleOwnerLiveData.observe(this, object : androidx.lifecycle.Observer<androidx.lifecycle.LifecycleOwner?> {
            override fun onChanged(value: androidx.lifecycle.LifecycleOwner?) {
                if (value != null) {
                    viewLifecycleOwnerLiveData.removeObserver(this)
                    block()
                }
            }
        })
    }

    /** The snackbar for [message] on this screen's view; screens may anchor it elsewhere. */
    open fun createSnackbar(message: String?, duration: Int): Snackbar? =
        view?.let { Snackbar.make(it, message.orEmpty(), duration) }

    open fun makeSnackbar(message: String?, duration: Int): Snackbar? = createSnackbar(message, duration)

    open fun showSnackbar(message: String?, duration: Int): Snackbar? {
        if (message.isNullOrBlank() || !isViewActive()) return null
        return makeSnackbar(message, duration)?.also { it.show() }
    }

    fun showActionSnackbar(message: String?, actionText: String?, listener: View.OnClickListener?, duration: Int): Snackbar? {
        if (message.isNullOrBlank() || !isViewActive()) return null
        return makeSnackbar(message, duration)?.also {
            if (actionText != null && listener != null) it.setAction(actionText, listener)
            it.show()
        }
    }

    /** Shows [message]; [duration] as for [Snackbar] (0 is long). */
    fun showMessage(message: String?, duration: Int = Snackbar.LENGTH_SHORT) {
        showSnackbar(message, duration)
    }

    /** The user has just logged in. */
    open fun onAuth() {}

    /** A deep-link action meant for this screen. */
    open fun onDeepLink(action: String, uri: Uri?) {
        onAction(action, uri)
    }

    open fun onAction(action: String, uri: Uri?) {}
}
