/*
 * Hosts a WebView whose loading and navigation are driven by a view model built from the fragment
 * arguments. newInstance stores the dataset in the arguments and keeps the listener in a field,
 * ViewModelFactory hands those arguments to the injected factory, and onViewCreated turns each
 * LiveData event into a page load, dialog, snackbar, activity start or listener call. The WebView
 * is created lazily on the first openUrl event and destroyed with the view. PageWebClient passes
 * every finished or requested URL to viewModel.handleUrl, and CustomViewChromeClient swaps the
 * page for a fullscreen landscape view. callbacks is never written to the arguments, so every
 * callbacks?. call is skipped whenever the field is null.
 */
package com.priravik.feature.webview.ui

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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.priravik.tools.web.WebClientEx
import javax.inject.Inject
import app.databinding.WebViewBinding
import legacy.WebViewRepository
import model.WebViewDataset
import model.toUrl
import bundle.WebViewDatasetBundle
import strings.StringManager
import strings.StringKey
import strings.ResolvedString
import tracking.Analytics
import tracking.Event
import logging.info
import logging.log
import texts.StringIds
import theme.ColorResIds
import colors.ColorResources
import graphics.Drawables
import layouts.WebViewLayouts

class WebViewFragment : BaseFragment() {

    companion object {
        fun newInstance(
            dataset: WebViewDataset,
            callbacks: WebViewListener
        ): WebViewFragment = WebViewFragment().apply {
            // A fresh instance has null arguments, so the dataset goes into a new Bundle, and
            // put's result becomes the arguments.
            arguments =
                WebViewDatasetBundle.put(dataset, arguments ?: Bundle())
            this.callbacks = callbacks
        }
    }

    @Inject
    lateinit var stringManager: StringManager

    @Inject
    lateinit var legacyWebViewDependencies: WebViewRepository

    @Inject
    lateinit var viewModelFactory: WebViewViewModelFactory

    @Inject
    lateinit var analytics: Analytics

    /**
     * Created lazily on first access through ViewModelFactory, which reads the injected
     * viewModelFactory, so injection must be done before the first observer is registered in
     * onViewCreated.
     */
    private val viewModel: WebViewViewModel by viewModels { ViewModelFactory(this) }

    private lateinit var binding: WebViewBinding

    /**
     * Null until the first openUrl event, and set back to null in onDestroyView so a recreated
     * view builds a fresh WebView.
     */
    private var webView: WebView? = null

    private var callbacks: WebViewListener? = null

    // Creates the WebView on first use; returns false when it could not be created
    private fun initWebView(): Boolean {
        // Later openUrl events reuse the existing WebView instead of stacking another one into the
        // layout.
        if (webView != null) return true

        try {
            webView = WebView(requireContext()).apply {
                webViewClient = PageWebClient()

                webChromeClient = CustomViewChromeClient()

                // History, form data and cache are wiped on creation; together with LOAD_NO_CACHE
                // and the clearCache in onPageFinished, nothing is reused between pages.
                clearHistory()
                clearFormData()
                clearCache(true)
                // Downloads go to whatever activity handles ACTION_VIEW for the URL; a failure
                // such as no matching activity is logged and dropped, and the other arguments are
                // unused.
                setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                    try {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startActivity(i)
                    } catch (e: Throwable) {
                        log(e)
                    }
                }
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.javaScriptEnabled = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.domStorageEnabled = true

                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    // measuredHeight is 0 until the toolbar has been measured, so the margin only
                    // clears the toolbar if layout has already run when the first URL arrives.
                    topMargin = binding.toolbar.measuredHeight
                }
            }
            // Index 0 places the WebView before the layout's other children, so they draw on top
            // of it.
            binding.layout.addView(webView, 0)

        } catch (e: Throwable) {
            log(e)

            // On failure the partly built view is detached and the field cleared, so the next
            // openUrl event tries again from scratch.
            binding.layout.removeView(webView)
            webView = null

            return false
        }

        return true
    }

    private fun onNavigationClick(view: View) {
        callbacks?.onCloseWebView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = WebViewBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        // The view is removed from the layout and destroyed before the reference is dropped and
        // before the superclass tears down the view.
        webView?.let {
            binding.layout.removeView(it)
            it.destroy()
        }
        webView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        analytics.track(
            Event("pWebView")
        )

        binding.toolbar.apply {
            this.setTitle(StringIds.toolbarTitle)
            this.navigationIcon = Drawables.tinted(
                requireContext(), ColorResIds.navigationIcon, ColorResources.navigationTint
            )
            this.setNavigationContentDescription(StringIds.navigationDescription)
            this.setNavigationOnClickListener(::onNavigationClick)
        }

        viewModel.openUrl.observe(viewLifecycleOwner) { dataset ->
            info("WebView", "EVENT openUrl: $dataset")
            // When the WebView cannot be built, the screen is closed instead of staying blank.
            if (initWebView()) {
                // A blank postParams means a GET carrying the dataset headers; otherwise it is a
                // POST whose body is postParams as UTF-8 bytes, and the headers are not sent. For
                // example "a=1&b=2" posts 7 bytes.
                if (dataset.postParams.isBlank()) {
                    info("WebView", "- loadUrl: ${dataset.toUrl()}")
                    info("WebView", "- headers: ${dataset.headers}")

                    webView?.loadUrl(dataset.toUrl(), dataset.headers)

                } else {
                    info("WebView", "- postUrl: ${dataset.toUrl()}")
                    info("WebView", "- dataset.postParams: ${dataset.postParams}")

                    webView?.postUrl(
                        dataset.toUrl(),
                        dataset.postParams.toByteArray()
                    )
                }

            } else {
                info("WebView", "- Init error, exit")
                callbacks?.onCloseWebView()
            }
        }

        viewModel.openExternalUrl.observe(viewLifecycleOwner) { url ->
            info("WebView", "EVENT openExternalUrl: $url")
            // External URLs bypass the WebView and are opened by the repository with this
            // fragment's context.
            legacyWebViewDependencies.openExternalUrl(requireContext(), url)
        }

        viewModel.closeWebView.observe(viewLifecycleOwner) { returnTo ->
            info("WebView", "EVENT closeWebView:")
            callbacks?.onCloseWebView(returnTo)
        }

        viewModel.closeApp.observe(viewLifecycleOwner) {
            info("WebView", "EVENT closeApp:")
            callbacks?.onCloseApp()
        }

        viewModel.showActivity.observe(viewLifecycleOwner) { intent ->
            info("WebView", "EVENT showActivity:")
            // Any failure to start the intent, such as no activity to handle it, is swallowed.
            runCatching { startActivity(intent) }
        }

        viewModel.showDialog.observe(viewLifecycleOwner) { message ->
            runCatching {
                info("WebView", "EVENT showDialog: $message")
                // A styled string is flattened with toString, losing its spans, and any other
                // result kind gives an empty button label.
                val buttonText = when (val text = stringManager.resolve(StringKey.Resource(StringIds.dialogButton))) {
                    is ResolvedString.Plain -> text.value
                    is ResolvedString.Styled -> text.value.toString()
                    else -> ""
                }
                val fragment = legacyWebViewDependencies.createDialog(message, buttonText)
                // The dialog is tagged with this fragment's class name so a previous one can be replaced
                val tag = this@WebViewFragment::class.java.simpleName
                // The transaction removes a previous dialog with the same tag before adding the
                // new one, so at most one stays attached; any exception in this block is swallowed
                // by runCatching.
                parentFragmentManager.beginTransaction().also {
                    val prevFragment = parentFragmentManager.findFragmentByTag(tag)
                    if (prevFragment != null) {
                        it.remove(prevFragment)
                    }
                }.add(fragment, tag).commit()
            }
        }

        viewModel.showSnack.observe(viewLifecycleOwner) { message ->
            info("WebView", "EVENT showSnack: $message")
            // The snackbar is attached to binding.content, the same container used for fullscreen
            // custom views.
            Snackbar.make(binding.content, message,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private class ViewModelFactory(private val fragment: WebViewFragment) :
        ViewModelProvider.Factory {
        /**
         * modelClass is ignored: whatever the injected factory builds is cast to T unchecked, so
         * it must be a WebViewViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return fragment.viewModelFactory.create(fragment.arguments) as T
        }
    }

    inner class PageWebClient : WebClientEx() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            info("WebView", "WebClient.onPageFinished: $url")

            runCatching {
                // The dataset title wins when it is not blank, then the page title, then an empty
                // string. With a dataset title of "" and a page titled "Help", the toolbar shows
                // "Help".
                binding.toolbar.title = viewModel.openUrl.value?.title.let {
                    if (it.isNullOrBlank()) null else it
                } ?: view.title ?: ""
                binding.pbLoader.visibility = android.view.View.GONE

                // Runs after every finished page, so cached content never outlives one page.
                view.clearCache(true)

                // The result is ignored here; this only lets the view model react to the page that
                // actually finished loading.
                viewModel.handleUrl(url)

            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            // The view model decides first; when it returns true the superclass is not asked, and
            // a true result stops the WebView from loading the URL itself.
            val res = viewModel.handleUrl(url) || super.shouldOverrideUrlLoading(view, url)

            info("WebView", "WebClient.shouldOverrideUrlLoading: $res [$url]")
            return res
        }
    }

    // Shows fullscreen custom views (e.g. video) in landscape in place of the page
    inner class CustomViewChromeClient : WebChromeClient() {
        /**
         * Both fields are non-null only while a custom view is shown; customView being set is what
         * blocks a second one.
         */
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        override fun getVideoLoadingProgressView(): View {
            return LayoutInflater.from(this@WebViewFragment.context).inflate(
                WebViewLayouts.videoLoadingProgress, null
            )
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {

            if (customView != null) {
                // A second request while one is already shown is refused at once by reporting it
                // as hidden.
                callback.onCustomViewHidden()
                return
            }

            // With no attached activity these calls are skipped, but the view swap below still
            // happens.
            this@WebViewFragment.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            this@WebViewFragment.activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            customView = view

            binding.toolbar.visibility = View.GONE
            binding.layout.visibility = View.GONE

            binding.content.visibility = View.VISIBLE
            view.setBackgroundColor(Color.BLACK)

            binding.content.addView(view)
            customViewCallback = callback

        }

        override fun onHideCustomView() {
            // The superclass runs before the guard, even when no custom view is shown.
            super.onHideCustomView()
            if (customView == null) {
                return
            }
            this@WebViewFragment.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Orientation is always set to portrait here, not to whatever was requested before the
            // custom view appeared.
            this@WebViewFragment.activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            binding.toolbar.visibility = View.VISIBLE
            binding.layout.visibility = View.VISIBLE

            customView?.visibility = View.GONE

            binding.content.visibility = View.GONE

            binding.content.removeView(customView)

            // The WebView is told the view is gone only after it has left the layout, and clearing
            // customView lets the next onShowCustomView succeed.
            customViewCallback?.onCustomViewHidden()
            customView = null
        }
    }
}
