/*
 * Shows a URL from the fragment arguments in an in-app WebView and reports back to the hosting
 * activity through WebViewListener. The view model decides what to load and emits it through live
 * data. The fragment creates the WebView on demand, then posts or loads the URL. If the WebView
 * cannot be built, it falls back to an external browser or an error dialog. PageClient passes each
 * finished page and each overridden navigation to handleUrl, which turns action URLs into closing,
 * dialogs, snackbars, sharing or external links. CustomViewChromeClient swaps the page for a
 * fullscreen custom view and restores it afterwards.
 */
package com.priravik.priravik.feature.other.web

import app.analytics.WebViewCallbacks
import extensions.setTopMargin
import app.auth.AuthPresenter
import app.dialog.AlertDialogFragment
import utils.OrderOption
import app.notification.SnackbarHelper
import app.notification.UiUtils
import app.databinding.FragmentWebViewBinding
import app.databinding.ToolbarContainerBinding
import app.databinding.WebViewLoaderBinding
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.tools.web.WebClientEx
import javax.inject.Inject

class WebViewFragment : WebViewFragmentBase(), BackPressHandler {

    interface WebViewListener {
        fun openLink(url: String)
        fun closeApp()
        fun closeWebView(resultCode: Int? = null, resultIntent: Intent? = null)
    }

    companion object {

        /**
         * Copies the intent's extras and its data URI, stored as "web_url", into the arguments.
         * With a null intent the bundle stays empty, so the fromWebViewActivity flag is dropped as
         * well and later reads as false.
         */
        fun newInstance(intent: Intent?, fromWebViewActivity: Boolean): WebViewFragment {

            val arg = Bundle()
            intent?.let {
                arg.putBoolean("extraFromWebViewActivity", fromWebViewActivity)
                it.extras?.let { arg.putAll(it) }
                it.data?.toString()?.let { arg.putString("web_url", it) }
            }
            return WebViewFragment().apply {
                arguments = arg
            }
        }

    }

    private val viewModel: WebViewViewModel by viewModels()

    private lateinit var binding: FragmentWebViewBinding

    @Inject lateinit var analytics: WebViewCallbacks

    @Inject lateinit var authPresenter: AuthPresenter

    /**
     * Created once in setupWebView and reused. It is destroyed only in onDestroy, so it outlives a
     * recreated view, and setupWebView then moves it into the new container.
     */
    private var webView: WebView? = null

    private var chromeClient: CustomViewChromeClient? = null
    /**
     * A non-null value means a fullscreen custom view is showing. onBackPressed and
     * onShowCustomView both check it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var listener: WebViewListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing WebViewListener gets callbacks. Otherwise every listener?.call
        // does nothing.
        if (context is WebViewListener) listener = context
    }

    /**
     * Anchors snackbars on the custom view container and uses the base implementation when the
     * helper returns null.
     */
    override fun createSnackbar(message: String?, duration: Int): Snackbar? =
        SnackbarHelper.createSnackbar(binding.customViewContainer, message, duration) ?: super.createSnackbar(message, duration)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentWebViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        webView = null
        super.onDestroy()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        analytics.logWebViewOpen()

        // Only for logged-in users not opened from WebViewActivity, the root is pushed below the
        // status bar by adding its height to the existing top margin. For example, a margin of 8
        // plus a status bar of 24 gives 32.
        if (authPresenter.isLoggedIn()) {
            if (arguments?.getBoolean("extraFromWebViewActivity") != true) {
                UiUtils.awaitStatusBarHeight(requireContext(), binding.root) { statusHeight -> binding.flRoot.let { it.setTopMargin(((it.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) + statusHeight) } }
            }
        }

        with(binding.progressLayout.progressBar) {
            // A clickable loader consumes touches, so the page underneath cannot be tapped while
            // loading.
            isClickable = true
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.LoaderBackgroundColor))
        }

        binding.toolbarLayout.toolbar.setTitle(R.string.webview_loading)
        binding.toolbarLayout.toolbar.setNavigationIcon(R.drawable.ic_clear)
        binding.toolbarLayout.toolbar.setNavigationContentDescription(R.string.back)
        binding.toolbarLayout.toolbar.setNavigationOnClickListener { listener?.closeWebView() }

        binding.toolbarLayout.toolbar.run {
            for (i in 0..childCount) {
                if (getChildAt(i) is TextView) {
                }
            }
        }

        viewModel.loadingLiveData.observe(viewLifecycleOwner) {
            if (it) showLoader() else hideLoader()
        }
        // Any URL emitted here is opened outside the app, and the fragment is closed.
        viewModel.currentUrlLiveData.observe(viewLifecycleOwner) {
            openInBrowser(it)
        }
        viewModel.resultLiveData.observe(viewLifecycleOwner) {
            showDialogOrFinish(it?.first, it?.second, null)
        }
        // The value is a triple of URL, headers and post body. If the WebView cannot be created, a
        // missing body leads to an error dialog that closes with result code 0. With a body
        // present, the URL goes to an external browser without the body. When the WebView is
        // ready, a body takes precedence over headers, and a URL with neither is ignored.
        viewModel.urlLiveData.observe(viewLifecycleOwner) {
            val url = it?.first
            val header = it?.second
            val extra = it?.third
            if (!setupWebView()) {
                if (extra == null) {
                    showDialogOrFinish(0, null, getString(R.string.ProgramErrorMsg))
                } else {
                    openInBrowser(url)
                }
            } else {
                if (url != null && extra != null) {
                    webView?.postUrl(url, extra)
                } else if (url != null && header != null) {
                    webView?.loadUrl(url, header)
                }
            }
        }

        // Called last, after every observer is registered.
        viewModel.init(requireContext(), arguments ?: Bundle())

    }

    private fun showLoader() {
        binding.progressLayout.progressBar.showLoader(activity, null)
    }

    private fun hideLoader() {
        binding.progressLayout.progressBar.hideLoader(activity)
    }

    /**
     * With non-empty text, both dialog buttons close with the same result and intent. Otherwise
     * the fragment closes at once.
     */
    private fun showDialogOrFinish(resultCode: Int?, resultIntent: Intent?, dialogText: String?) {
        if (dialogText?.isNotEmpty() == true) {
            showDialog(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onPositive(listenerId: Int) {
                            listener?.closeWebView(resultCode, resultIntent)
                        }

                        override fun onNegative(listenerId: Int) {
                            listener?.closeWebView(resultCode, resultIntent)
                        }
                    },
                    null,
                    dialogText,
                    false,
                    getString(R.string.Ok), null, null, 3005)
        } else {
            listener?.closeWebView(resultCode, resultIntent)
        }
    }

    /**
     * Returns whether a usable WebView is in the container. An existing instance is moved to index
     * 0 of the current container if its parent differs.
     */
    private fun setupWebView(): Boolean {
        if (webView != null) {
            if (webView?.parent != binding.webViewContainer) {
                (webView?.parent as? ViewGroup)?.removeView(webView)
                binding.webViewContainer.addView(webView, 0)
            }
            return true
        }

        try {
            webView = WebView(requireContext())
            webView?.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT).apply {
                // The top margin equals the toolbar height, so the page starts below the toolbar.
                topMargin = context?.resources?.getDimension(R.dimen.toolbar_height)?.toInt() ?: 0
            }
            binding.webViewContainer.addView(webView,0)

            webView?.webViewClient = PageClient()
            // Each new WebView starts with empty history, form data and cache.
            webView?.clearHistory()
            webView?.clearFormData()
            webView?.clearCache(true)

            chromeClient = CustomViewChromeClient()
            webView?.setWebChromeClient(chromeClient)
            // Downloads are handed to an ACTION_VIEW intent. runCatching swallows failures such as
            // no activity being able to handle the URL.
            webView?.setDownloadListener { url, _, _, _, _ ->
                runCatching {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                    startActivity(intent)
                }
            }

            webView?.settings?.run {
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptEnabled = true
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
            }

            return true
        } catch (e: Throwable) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(e) }
            binding.webViewContainer.removeView(webView)
            webView = null
        }

        return false
    }

    private inner class CustomViewChromeClient : WebChromeClient() {

        private var savedOrientation = 0

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second custom view requested while one is showing is declined immediately through
            // its callback.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }

            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            savedOrientation = resources.configuration.orientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            customView = view
            binding.webViewContainer.visibility = View.GONE
            binding.customViewContainer.visibility = View.VISIBLE
            view.setBackgroundColor(Color.BLACK)
            binding.customViewContainer.addView(view)
            customViewCallback = callback
        }

        override fun onHideCustomView() {
            super.onHideCustomView()
            // If no custom view is showing, only the default handling runs.
            if (customView == null) return

            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity?.requestedOrientation = savedOrientation

            binding.webViewContainer.visibility = View.VISIBLE
            customView?.visibility = View.GONE
            binding.customViewContainer.visibility = View.GONE
            binding.customViewContainer.removeView(customView)
            customViewCallback?.onCustomViewHidden()
            customView = null
        }

        private var progressView: View? = null

        override fun getVideoLoadingProgressView(): View? {
            // Inflated once and cached for later requests.
            if (progressView == null) {
                val inflater = LayoutInflater.from(context)
                progressView = inflater.inflate(R.layout.video_progress, null)
            }
            return progressView
        }
    }

    private inner class PageClient : WebClientEx() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Ignores callbacks after the fragment is detached, because requireContext would
            // throw.
            if (!isAdded || view == null) return

            // The title comes from the view model first, then the page title, then an empty
            // string.
            binding.toolbarLayout.toolbar.setTitle(viewModel.getTitle(requireContext()) ?: view.title ?: "")
            view.clearCache(true)

            hideLoader()

            // The return value is ignored here, so action URLs reached by a page load still
            // trigger their action.
            handleUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Consumed action URLs are not loaded. All other URLs go to WebClientEx.
            return handleUrl(url) || super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Closes the web view in every case, including when the URL is empty and nothing is opened.
     */
    private fun openInBrowser(url: String?) {
        if (url?.isNotEmpty() == true) {
            val intent = Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.choose_browser))
            startActivity(intent)
        }
        listener?.closeWebView()
    }

    // Handles the app actions encoded in a page URL; returns true when the URL was consumed
    private fun handleUrl(url: String?): Boolean {
        // parseAction returns a pair of action and payload. A null action means the URL is not an
        // action URL.
        val result = OrderOption.parseAction(url)
        val r = result.first ?: return false
        val item = result.second

        when (r) {
            OrderOption.Action.CLOSE_BROWSER -> { listener?.closeWebView(); return true }
            OrderOption.Action.CLOSE_APP -> { listener?.closeApp(); return true }
            // SHOW_DIALOG, SHOW_TOAST and SHOW_TOAST2 reach the final return false even when they
            // act, so the WebView still handles the URL.
            OrderOption.Action.SHOW_DIALOG -> { (item as? String)?.let { message -> if (message.isNotEmpty()) showDialog(null, null, message, true, getString(R.string.Ok), null, null, 3004) } }
            // Nothing is shown here. The fragment closes with RESULT_OK and passes the text in the
            // "message" extra for the caller to display.
            OrderOption.Action.SHOW_TOAST -> { (item as? String)?.let { message -> if (message.isNotEmpty()) listener?.closeWebView(Activity.RESULT_OK, Intent().putExtra("message", message)) } }
            OrderOption.Action.SHOW_TOAST2 -> { (item as? String)?.let { message -> if (message.isNotEmpty()) showSnackbarMessage(message, Snackbar.LENGTH_LONG) } }
            // Consumed only when the payload is a non-empty string.
            OrderOption.Action.SEND_INFO -> { (item as? String)?.let { info -> if (info.isNotEmpty()) {viewModel.sendAction(info); return true } }; return false }
            // Expects a list of subject and text, both non-empty strings. The subject becomes the
            // chooser title. The URL counts as consumed even when the payload is rejected.
            OrderOption.Action.SHARE_INFO -> { (item as? List<*>)?.let { info -> if (info.size >= 2) (info[0] as? String)?.let { subject -> if (subject.isNotEmpty()) {(info[1] as? String)?.let { text -> if (text.isNotEmpty()) {
                val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                startActivity(Intent.createChooser(sharingIntent, subject))
            } } } } }; return true }
            // Opens the link through the host and also shows it as a snackbar.
            OrderOption.Action.EXTERNAL_URL -> { (item as? String)?.let { message -> if (message.isNotEmpty()) { listener?.openLink(message); showSnackbarMessage(message, Snackbar.LENGTH_LONG) } }; return true }
            else -> {}
        }
        return false
    }

    /**
     * Returning false means the back press was handled by navigating back inside the WebView. It
     * goes back only when history exists, no custom view is showing, and the current URL differs,
     * ignoring case, from the view model's start URL. On the start page it returns true.
     */
    override fun onBackPressed(): Boolean {
        if (webView != null && customView == null) {
            if (webView?.canGoBack() == true) {
                webView?.url?.let { if (!it.equals(viewModel.getUrl(), true)) { webView?.goBack(); return false } }
            }
        }
        return true
    }

}
