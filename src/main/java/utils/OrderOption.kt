package utils

import android.net.Uri

/**
 * Reads the app actions a web page asks for by navigating to an action URL: any URL that is not
 * http(s) whose host names the action, e.g. `priravik://closebrowser`,
 * `priravik://showdialog?text=Hello`, `priravik://shareinfo?subject=S&text=T`,
 * `priravik://externalurl?url=https%3A%2F%2Fexample.com`. Action names ignore case, '_' and '-'.
 */
object OrderOption {

    enum class Action(val key: String) {
        CLOSE_BROWSER("closebrowser"),
        CLOSE_APP("closeapp"),
        SHOW_DIALOG("showdialog"),
        SHOW_TOAST("showtoast"),
        SHOW_TOAST2("showsnack"),
        SEND_INFO("sendinfo"),
        SHARE_INFO("shareinfo"),
        EXTERNAL_URL("externalurl"),
    }

    /**
     * The action and its argument: the text (String) for the dialog, toast and snack actions, the
     * data (String) for SEND_INFO, [subject, text] for SHARE_INFO and the url (String) for
     * EXTERNAL_URL. (null, null) for a URL that is not an action.
     */
    fun parseAction(url: String?): Pair<Action?, Any?> {
        if (url.isNullOrBlank()) return Pair(null, null)
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return Pair(null, null)
        val scheme = uri.scheme?.lowercase() ?: return Pair(null, null)
        if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data") return Pair(null, null)
        val name = (uri.host ?: uri.schemeSpecificPart?.substringBefore('?')?.trim('/'))
            ?.lowercase()?.replace("_", "")?.replace("-", "")
            ?: return Pair(null, null)
        val action = Action.values().firstOrNull { it.key == name } ?: return Pair(null, null)
        fun param(key: String): String? = runCatching { uri.getQueryParameter(key) }.getOrNull()
        val item: Any? = when (action) {
            Action.CLOSE_BROWSER, Action.CLOSE_APP -> null
            Action.SHOW_DIALOG, Action.SHOW_TOAST, Action.SHOW_TOAST2 -> param("text").orEmpty()
            Action.SEND_INFO -> param("data").orEmpty()
            Action.SHARE_INFO -> listOf(param("subject").orEmpty(), param("text").orEmpty())
            Action.EXTERNAL_URL -> param("url").orEmpty()
        }
        return Pair(action, item)
    }
}
