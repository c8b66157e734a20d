/*
 * Builds an AlertDialog from bundled arguments and shows one of three layouts: a WebView page, a
 * header with a color or image, or a plain title and message. newInstance packs the values into
 * the arguments. onCreate reads them back, from saved state first if there is any, and
 * onCreateDialog inflates the chosen layout into contentView and wires its buttons to the
 * Listener, passing listenerId each time. Header images come from pictureCache: the fragment
 * listens for cache updates between onStart and onStop, and onUpdate loads the bitmap on an IO
 * coroutine and applies it on the main thread.
 */
package app.dialog

import account.storage.ImagePriority
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import app.analytics.Analytics
import app.ext.PreferenceReader
import app.ext.ViewUtils
import listeners.UpdateListener
import app.model.DialogContent
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.notification.DimensionUtils
import app.notification.UiUtils
import app.util.ColorUtils
import com.priravik.base.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlertDialogFragment : BaseDialogFragment() , UpdateListener {

    companion object Factory {
        fun newInstance(
            listener: Listener?,
            customHeader: DialogContent.Header?,
            htmlContent: DialogContent.HtmlContent?,
            title: CharSequence?,
            message: CharSequence?,
            positiveText: String?,
            negativeText: String?,
            neutralText: String?,
            cancelable: Boolean,
            listenerId: Int
        ): AlertDialogFragment {
            // These keys must match the ones read in onCreate and written in onSaveInstanceState.
            val b = Bundle()
            b.putParcelable("customHeader", customHeader)
            b.putParcelable("html_content", htmlContent)
            b.putString("positive", positiveText)
            b.putString("negative", negativeText)
            b.putString("neutral", neutralText)
            b.putCharSequence("title", title)
            b.putCharSequence("message", message)
            b.putBoolean("cancelable", cancelable)
            b.putInt("listener_id", listenerId)
            val dialog = AlertDialogFragment()
            // The listener lives only in this field and is not put into the bundle, so a fragment
            // recreated by the system has a null listener until a caller sets it again.
            dialog.listener = listener
            dialog.arguments = b
            return dialog
        }
    }

    /**
     * Every callback does nothing, so a subclass overrides only the ones it needs.
     */
    open class EmptyListener : Listener {
        override fun onPositive(listenerId: Int) {}
        override fun onNegative(listenerId: Int) {}
        override fun onCancelled(listenerId: Int) {}
        override fun onDismissed(listenerId: Int) {}
        override fun onNeutral(listenerId: Int) {}
    }

    var listener: Listener? = null
    /**
     * When true, a button click notifies the listener and then dismisses the dialog; when false,
     * the dialog stays open after the callback.
     */
    var dismissOnAction = true
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var neutralText: String? = null
    private var customHeader: DialogContent.Header? = null
    private var htmlContent: DialogContent.HtmlContent? = null
    private var imageView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var cancelable = false
    /**
     * Passed back in every Listener callback, so one listener can tell several dialogs apart.
     */
    var listenerId = 0
        private set
    /**
     * Root of whichever layout was inflated; the title, message and button container are all
     * looked up inside it.
     */
    private var contentView: View? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.PriravikDialogTheme)
        val mActivity = activity

        // The HTML path runs only when the content exists, the activity is alive and the device
        // reports the WebView feature; otherwise the header or default layout is used and the HTML
        // content is not shown.
        if (htmlContent != null && UiUtils.helpers.isActivityAlive(mActivity) &&
            activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_WEBVIEW) == true
        ) {
            // In this path the title goes on the builder's own title area, and the message is not
            // shown.
            title?.let { builder.setTitle(it) }
            bindHtmlContent()
            builder.setView(contentView)
        } else {
            if (customHeader != null) {
                bindHeader()
            } else {
                contentView = activity?.layoutInflater?.inflate(R.layout.dialog_default, null)
            }

            // If the inflated layout lacks these ids, the lookups return null and the safe calls
            // below skip setting the text.
            val titleTv = contentView?.findViewById<TextView>(R.id.title)
            val messageTv = contentView?.findViewById<TextView>(R.id.message)

            title?.let {
                ViewUtils.show(titleTv)
                titleTv?.text = it
                titleTv?.setTypeface(titleTv.typeface, Typeface.BOLD)
            }

            message?.let {
                ViewUtils.show(messageTv)
                messageTv?.let { tv -> PreferenceReader.setText(tv, it.toString()) }
            }

            builder.setView(contentView)
        }
        // This is set before create so that back-press and outside-touch cancelling follow the
        // bundled flag.
        isCancelable = cancelable
        val dialog = builder.create()
        val configured = AlertDialogs.configureButtons(
            dialog,
            contentView?.findViewById(R.id.llDialogButtons),
            positiveText,
            negativeText,
            neutralText,
            object : DialogButtonListener {
                override fun onPositiveClick(dialogInterface: DialogInterface?) {
                    listener?.onPositive(listenerId)
                    if (dismissOnAction && dialogInterface != null) {
                        dialogInterface.dismiss()
                    }
                }

                override fun onNegativeClick(dialogInterface: DialogInterface?) {
                    listener?.onNegative(listenerId)
                    if (dismissOnAction && dialogInterface != null) {
                        dialogInterface.dismiss()
                    }
                }

                override fun onNeutralClick(dialogInterface: DialogInterface?) {
                    listener?.onNeutral(listenerId)
                    if (dismissOnAction && dialogInterface != null) {
                        dialogInterface.dismiss()
                    }
                }
            }
        )
        // When configureButtons returns false, a single OK positive button is added; its click
        // calls onNegative and dismisses the created dialog if dismissOnAction is set.
        if (!configured)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok)) { d, which ->
                listener?.onNegative(listenerId)
                if (dismissOnAction) dialog.dismiss()
            }
        return dialog
    }

    @SuppressLint("InflateParams")
    private fun bindHeader() {
        // The icon layout is used only when both imageUrl and color are null or blank; for
        // example, color "#FF0000" with no image URL selects the image layout.
        contentView = if (customHeader?.imageUrl.isNullOrBlank() && customHeader?.color.isNullOrBlank()) {
             activity?.layoutInflater?.inflate(R.layout.dialog_iconview, null)
        } else {
             activity?.layoutInflater?.inflate(R.layout.dialog_imageview, null)
        }
        imageView = contentView?.findViewById(R.id.imageView)
        progressBar = contentView?.findViewById(R.id.progress)
        val tvHeaderTitle = contentView?.findViewById<TextView>(R.id.textView)

        var isDrawableLoaded = false
        val color = customHeader?.color
        if (color != null) {
            val defaultColor = ContextCompat.getColor(requireContext(), R.color.Accent)
            // A color that fails to parse falls back to the Accent color; for example, an empty
            // but non-null color string reaches this line and ends up as the accent color.
            val parsedColor = kotlin.runCatching { Color.parseColor(color) }.getOrElse { defaultColor }
            imageView?.setImageDrawable(ColorDrawable(parsedColor))
            // DimensionUtils.toPx turns 100 into a pixel height for this context, which caps the
            // color block's height.
            imageView?.maxHeight = DimensionUtils.toPx(requireContext(), 100)
            ViewUtils.show(tvHeaderTitle)
            tvHeaderTitle?.text = customHeader?.text
            // The title text gets the same color as the header fill, passed through a hex string
            // and parsed again.
            tvHeaderTitle?.setTextColor(Color.parseColor(ColorUtils.toHexString(parsedColor)))
            // The colored header only counts as drawn when its title view exists
            isDrawableLoaded = tvHeaderTitle != null
        }


        // The cache lookup prefers imageUrl and falls back to iconUrl, the same order onUpdate
        // uses.
        if (!isDrawableLoaded) {
            // Try to set bitmap from cache
            val bitmap = pictureCache.getCached(customHeader?.imageUrl ?: customHeader?.iconUrl)
            // A cache hit counts as loaded only if imageView exists; otherwise the async load
            // below still runs.
            if (bitmap != null) {
                progressBar?.visibility = View.GONE
                imageView?.let {
                    it.setImageBitmap(bitmap)
                    resizeOnPreDraw(imageView)
                    isDrawableLoaded = true
                }
            }
        }

        // The fallback is the same loading path that cache update notifications trigger.
        if (!isDrawableLoaded) {
            onUpdate()
        }
    }

    /**
     * Waits for the first measure, then fixes layoutParams.height to the measured height so later
     * layouts keep that size; for example, a measured height of 240 becomes a fixed height of 240,
     * and a height of zero is left unchanged.
     */
    private fun resizeOnPreDraw(view: ImageView?) {
        view?.doOnPreDraw {
            if (it.measuredHeight > 0) {
                it.layoutParams.height = it.measuredHeight
                it.requestLayout()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun bindHtmlContent() {
        // The spinner stays visible until the content is ready.
        contentView = activity?.layoutInflater?.inflate(R.layout.dialog_webview, null)

        progressBar = contentView?.findViewById(R.id.progress)
        progressBar?.visibility = View.VISIBLE
        val webView = contentView?.findViewById<WebView>(R.id.webView)

        htmlContent?.let {
            // Inline html takes priority over url; it is loaded with a null base URL, and the
            // spinner is hidden right away.
            if (it.html != null) {
                webView?.loadDataWithBaseURL(null, it.html, "text/html", "utf-8", null)
                progressBar?.visibility = View.GONE
            } else if (it.url != null) {
                // For a URL, the spinner is hidden in onPageFinished, and runCatching keeps any
                // exception there from propagating.
                webView?.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        runCatching {
                            progressBar?.visibility = View.GONE
                        }
                    }
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        // Clicked links are loaded inside this WebView
                        if (url != null && view != null) {
                            view.loadUrl(url)
                            return false
                        }
                        return false
                    }
                }
                webView?.loadUrl(it.url)
            }
        }

    }

    /**
     * Cancelling also dismisses the dialog, so the listener gets onCancelled and then onDismissed.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancelled(listenerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over arguments; arguments!! throws if the fragment was
        // created without arguments and has no saved state.
        val args = savedInstanceState ?: arguments!!
        customHeader = args.getParcelable("customHeader")
        htmlContent = args.getParcelable("html_content")
        title = args.getCharSequence("title")
        message = args.getCharSequence("message")
        positiveText = args.getString("positive")
        negativeText = args.getString("negative")
        neutralText = args.getString("neutral")
        cancelable = args.getBoolean("cancelable")
        listenerId = args.getInt("listener_id")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed(listenerId)
    }

    /**
     * Writes the same keys as newInstance, so onCreate reads either source the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("customHeader", customHeader)
        outState.putParcelable("html_content", htmlContent)
        outState.putCharSequence("title", title)
        outState.putCharSequence("message", message)
        outState.putString("positive", positiveText)
        outState.putString("negative", negativeText)
        outState.putString("neutral", neutralText)
        outState.putBoolean("cancelable", cancelable)
        outState.putInt("listener_id", listenerId)
    }

    /**
     * Registered only while started, so cache updates reach onUpdate only between onStart and
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        pictureCache.register(this)
        Analytics.trackDialogShown(dialog)
        Analytics.setupDialog(dialog)

    }

    override fun onStop() {
        super.onStop()
        pictureCache.unregister(this)
    }

    /**
     * Runs in GlobalScope, not tied to this fragment's lifecycle, and any exception is only
     * printed. With no URL nothing happens; a null bitmap leaves the spinner visible until a later
     * update.
     */
    override fun onUpdate() {
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { coroutineContext, throwable -> throwable.printStackTrace() }) {
            (customHeader?.imageUrl ?: customHeader?.iconUrl)?.let { url ->
                val bitmap = pictureCache.load(url, ImagePriority.PRIMARY)
                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        progressBar?.visibility = View.GONE
                        imageView?.setImageBitmap(bitmap)
                        resizeOnPreDraw(imageView)
                    } else progressBar?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Each callback receives the listenerId given to newInstance.
     */
    interface Listener {
        fun onPositive(listenerId: Int)

        fun onNegative(listenerId: Int)

        fun onCancelled(listenerId: Int)

        fun onDismissed(listenerId: Int)

        fun onNeutral(listenerId: Int)
    }
}
