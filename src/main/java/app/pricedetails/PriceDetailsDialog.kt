/*
 * Builds a bottom sheet entirely in code. newInstance puts the price rows and the button title
 * into the fragment's arguments Bundle, and keeps the callback only in a plain field. onCreateView
 * reads the arguments back and lays out one row per item, then an optional order button. The
 * callback hears the button click, which also dismisses the sheet, and hears the fragment's
 * destruction.
 */
package app.pricedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.model.PriceDetailsItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList

/**
 * A sheet listing the parts of a price (title, subtitle, value per row) with an order button
 * under them.
 */
class PriceDetailsDialog : BottomSheetDialogFragment() {

    fun interface OrderCallback {
        fun onOrderClicked()

        /**
         * The default body lets a lambda implement just onOrderClicked, because a fun interface
         * may have only one abstract method.
         */
        fun onDestroyed() {}
    }

    /**
     * Not part of the arguments Bundle, so a sheet the system recreates from its arguments has no
     * callback.
     */
    private var callback: OrderCallback? = null

    companion object {
        private const val EXTRA_DETAILS = "extraDetails"
        private const val EXTRA_BUTTON = "extraButton"

        fun newInstance(callback: OrderCallback?, details: List<PriceDetailsItem>?, buttonTitle: String?): PriceDetailsDialog =
            PriceDetailsDialog().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    // putParcelableArrayList takes an ArrayList, so the list is copied into one.
                    // Null details store null, which onCreateView reads back as an empty list.
                    putParcelableArrayList(EXTRA_DETAILS, details?.let { ArrayList(it) })
                    putString(EXTRA_BUTTON, buttonTitle)
                }
            }
    }

    fun showSheet(fragmentManager: FragmentManager, tag: String?) = show(fragmentManager, tag)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16 dp to pixels, for example 32 px at density 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // The untyped getParcelableArrayList is deprecated on newer APIs but is the one available
        // on every level.
        @Suppress("DEPRECATION")
        val details = arguments?.getParcelableArrayList<PriceDetailsItem>(EXTRA_DETAILS).orEmpty()
        details.forEach { item ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(context).apply { text = item.title })
            // A row gets a second text line only when the subtitle is neither null nor empty.
            if (!item.subtitle.isNullOrEmpty()) texts.addView(TextView(context).apply { text = item.subtitle })
            // Zero width with weight 1 lets the text column take all the leftover width, which
            // pushes the value to the row's right edge.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(context).apply { text = item.value })
            root.addView(row)
        }
        val buttonTitle = arguments?.getString(EXTRA_BUTTON)
        // A null or empty title leaves the sheet without a button.
        if (!buttonTitle.isNullOrEmpty()) {
            root.addView(Button(context).apply {
                text = buttonTitle
                setOnClickListener {
                    callback?.onOrderClicked()
                    // dismissAllowingStateLoss does not throw when the click lands after the host
                    // has saved its state, where dismiss would.
                    dismissAllowingStateLoss()
                }
            })
        }
        return root
    }

    override fun onDestroy() {
        // The callback is told before the fragment's own teardown runs.
        callback?.onDestroyed()
        super.onDestroy()
    }
}
