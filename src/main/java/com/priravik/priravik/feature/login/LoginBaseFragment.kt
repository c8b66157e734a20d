package com.priravik.priravik.feature.login

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.internal.GeneratedComponentManagerHolder
import app.auth.AuthPresenter
import app.dialog.AlertDialogFragment
import app.model.User
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity

/**
 * Base of the sign-in steps: the session of the host screen, message dialogs whose buttons come
 * back by listener id, and snackbars.
 */
abstract class LoginBaseFragment : Fragment(), AlertDialogFragment.Listener {

    /** The view models of the login screens come from the activity's Hilt factory when it has one. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = if (host is GeneratedComponentManagerHolder) {
            DefaultViewModelFactories.getActivityFactory(requireActivity(), super.defaultViewModelProviderFactory)
        } else {
            super.defaultViewModelProviderFactory
        }

    /** The host screen's session: signing the user in, and whether a session is there. */
    inner class SessionHelper internal constructor() {
        private val presenter: AuthPresenter?
            get() = (activity as? BaseActivity)?.authPresenter

        fun onUserLoggedIn(user: User?, reason: String?) {
            presenter?.auth(user, reason)
        }

        fun isReady(): Boolean = presenter?.isAuthorized() == true
    }

    fun getSessionHelper(): SessionHelper = SessionHelper()

    /** The host screen signed the user in. */
    open fun onSessionReady() {}

    /** Shows what went wrong; steps add their own handling. */
    open fun onError(e: Exception) {
        showSnackbar(e.message ?: getString(R.string.ProgramErrorMsg), Snackbar.LENGTH_LONG)
    }

    fun isActive(): Boolean = isAdded && !isDetached && view != null && activity?.isFinishing == false

    open fun getDialogContext(): Context? = context

    open fun makeSnackbar(message: String, duration: Int): Snackbar = Snackbar.make(requireView(), message, duration)

    fun showSnackbar(message: String?, duration: Int) {
        if (message.isNullOrBlank() || !isActive()) return
        makeSnackbar(message, duration).show()
    }

    /** A dialog with a title (optional), message and buttons; the buttons come back with [listenerId]. */
    fun showDialog(
        listener: AlertDialogFragment.Listener?,
        title: CharSequence?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int,
    ) {
        if (!isActive()) return
        val tag = "login_dialog_$listenerId"
        if (childFragmentManager.findFragmentByTag(tag) != null) return
        AlertDialogFragment.newInstance(listener, null, null, title, message, positive, negative, neutral, cancelable, listenerId)
            .show(childFragmentManager, tag)
    }

    fun showMessageDialog(
        listener: AlertDialogFragment.Listener?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int,
    ) = showDialog(listener, null, message, cancelable, positive, negative, neutral, listenerId)

    open fun onPositiveClick(listenerId: Int) {}
    open fun onNegativeClick(listenerId: Int) {}
    open fun onNeutralClick(listenerId: Int) {}
    open fun onDialogCanceled(listenerId: Int) {}
    open fun onDialogClosed(listenerId: Int) {}

    override fun onPositive(listenerId: Int) = onPositiveClick(listenerId)
    override fun onNeutral(listenerId: Int) = onNeutralClick(listenerId)
    override fun onCancelled(listenerId: Int) = onDialogCanceled(listenerId)
    override fun onDismissed(listenerId: Int) {}

    /** A dialog is closed by its negative answer; its dismissal follows every answer, the positive one too. */
    override fun onNegative(listenerId: Int) {
        onNegativeClick(listenerId)
        onDialogClosed(listenerId)
    }
}
