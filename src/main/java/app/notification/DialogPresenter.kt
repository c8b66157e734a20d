/*
 * Shows confirm and alert dialogs, hosted either by a BaseActivity or by the activity of a
 * BaseMessageFragment. Both public entry points call the shared private showDialog and differ only
 * in the fixed id they pass. showDialog skips the dialog if that id is in the caller's disabled
 * list, if the host is finishing, or if a fragment with the same tag is already attached, so
 * repeated calls never stack duplicates. Any exception thrown while showing is swallowed, and the
 * dialog simply does not appear.
 */
package app.notification

import app.dialog.AlertDialogFragment
import app.dialog.BaseMessageFragment
import com.priravik.priravik.feature.core.BaseActivity

class DialogPresenter {


    companion object {
        private fun showDialog(
            listener: AlertDialogFragment.Listener?,
            id: Int,
            tag: String,
            title: String,
            message: String,
            button1: String,
            button2: String,
            disabledMessages: List<Int>?,
        ) {
            // A null list or a list without this id lets the dialog through; only an explicit
            // match suppresses it.
            if (disabledMessages?.contains(id) != true) {
                // A null listener, or one that is neither host type, shows nothing.
                when (listener) {
                    is BaseActivity -> {
                        if (!listener.isFinishing) {
                            // The tag acts as a dedupe key: a second call with the same tag is
                            // ignored while the first dialog is still attached.
                            if (listener.supportFragmentManager.findFragmentByTag(tag) == null) {
                                // A blank title such as "  " is passed as null rather than as an
                                // empty string.
                                val dialog =
                                    listener.createDialogSimple(
                                        listener,
                                        if (title.isBlank()) null else title,
                                        message,
                                        true,
                                        button1,
                                        button2,
                                        null,
                                        id
                                    )
                                // The listener is assigned after creation, and both steps sit
                                // inside runCatching, so a failure here leaves no visible trace.
                                kotlin.runCatching {
                                    dialog.listener = listener
                                    dialog.show(listener.supportFragmentManager, tag)
                                }
                            }
                        }
                    }
                    is BaseMessageFragment -> {
                        val activity = listener.getActivity()
                        if (activity != null && !activity.isFinishing) {
                            if (activity.supportFragmentManager.findFragmentByTag(tag) == null) {
                                // The activity becomes the dialog's listener only if it implements
                                // AlertDialogFragment.Listener; otherwise the safe cast passes
                                // null. Unlike the BaseActivity branch, no listener is assigned
                                // afterwards.
                                val dialog = listener.createDialog(
                                    activity as? AlertDialogFragment.Listener,
                                    if (title.isBlank()) null else title,
                                    message,
                                    true,
                                    button1,
                                    button2,
                                    null,
                                    id
                                )
                                kotlin.runCatching {
                                    dialog.show(activity.supportFragmentManager, tag)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * 3003 is the id matched against disabledMessages, so putting 3003 in that list silences
         * every confirm dialog.
         */
        fun showConfirmDialog(
            listener: AlertDialogFragment.Listener?,
            tag: String,
            title: String,
            message: String,
            button1: String,
            button2: String,
            disabledMessages: List<Int>?,
        ) = showDialog(
            listener, 3003, tag,
            title, message, button1, button2, disabledMessages
        )

        /**
         * Alert dialogs use id 3001, which is checked against disabledMessages separately from
         * confirm dialogs.
         */
        fun showAlertDialog(
            listener: AlertDialogFragment.Listener?,
            tag: String,
            title: String,
            message: String,
            button1: String,
            button2: String,
            disabledMessages: List<Int>?,
        ) = showDialog(
            listener, 3001, tag,
            title, message, button1, button2, disabledMessages
        )
    }
}
