/*
 * Keeps the page to open in openUrl, which holds its value for later observers, and sends every
 * other screen command through a SingleLiveEvent stream. The constructor opens the dataset or,
 * without one, asks to close at once. handleUrl is called with each url the page asks for and
 * turns a recognized action into one of those events.
 */
package com.priravik.feature.webview.ui

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.interactor.WebViewInteractor
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import model.WebViewDataset
import utils.OrderOption

/**
 * Opens the dataset's page and turns the app actions a page asks for (see OrderOption) into
 * events for the screen.
 */
class WebViewViewModel(
    dataset: WebViewDataset?,
    private val webViewInteractor: WebViewInteractor,
) : ViewModel() {

    private val openUrlData = MutableLiveData<WebViewDataset>()
    val openUrl: LiveData<WebViewDataset> = openUrlData

    val openExternalUrl: LiveData<String> = SingleLiveEvent()
    val closeWebView: LiveData<String?> = SingleLiveEvent()
    val closeApp: LiveData<Unit> = SingleLiveEvent()
    val showActivity: LiveData<Intent> = SingleLiveEvent()
    val showDialog: LiveData<String> = SingleLiveEvent()
    val showSnack: LiveData<String> = SingleLiveEvent()

    init {
        // A missing dataset closes the screen right away with no message for the caller.
        if (dataset != null) openUrlData.value = dataset else emit(closeWebView, null)
    }

    /** True when the url was an app action and has been handled. */
    fun handleUrl(url: String?): Boolean {
        // A url with no recognized action returns false, leaving the url to the caller.
        val (action, item) = OrderOption.parseAction(url)
        when (action ?: return false) {
            OrderOption.Action.CLOSE_BROWSER -> emit(closeWebView, null)
            OrderOption.Action.CLOSE_APP -> emit(closeApp, Unit)
            // A missing, empty or non-string item emits nothing, yet the url still counts as
            // handled.
            OrderOption.Action.SHOW_DIALOG -> (item as? String)?.takeIf { it.isNotEmpty() }?.let { emit(showDialog, it) }
            // The toast text goes out as the close message, so the screen closes and hands the
            // text back to the caller.
            OrderOption.Action.SHOW_TOAST -> (item as? String)?.takeIf { it.isNotEmpty() }?.let { emit(closeWebView, it) }
            OrderOption.Action.SHOW_TOAST2 -> (item as? String)?.takeIf { it.isNotEmpty() }?.let { emit(showSnack, it) }
            OrderOption.Action.SEND_INFO -> (item as? String)?.takeIf { it.isNotEmpty() }?.let { info ->
                viewModelScope.launch {
                    // A failed send yields null, which closes the web view without a message.
                    val message = runCatching { webViewInteractor.sendAction(info) }.getOrNull()
                    emit(closeWebView, message)
                }
            }
            OrderOption.Action.SHARE_INFO -> (item as? List<*>)?.let { info ->
                val subject = info.getOrNull(0) as? String
                val text = info.getOrNull(1) as? String
                // Both the subject and the text must be non-empty; if either is missing, nothing
                // is shared.
                if (!subject.isNullOrEmpty() && !text.isNullOrEmpty()) {
                    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    emit(showActivity, Intent.createChooser(share, subject))
                }
            }
            OrderOption.Action.EXTERNAL_URL -> (item as? String)?.takeIf { it.isNotEmpty() }?.let { emit(openExternalUrl, it) }
        }
        // True for every recognized action, even when its item was invalid and nothing was
        // emitted.
        return true
    }

    /**
     * The cast assumes every stream passed here is mutable.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> emit(target: LiveData<T>, value: T) {
        (target as MutableLiveData<T>).value = value
    }
}
