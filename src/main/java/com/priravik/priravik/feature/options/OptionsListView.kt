/*
 * Vertical LinearLayout that shows an optional title above a container of option rows, which
 * OptionViewFactory builds from entries cloned out of the given OrderOption list. updateOptions
 * stores the options and order, then rebuilds the rows unless both the options and their
 * visibility are unchanged. showOptions rebuilds the stored options against a given order. Edits
 * made in a row come back through optionListener, which writes the new value into the stored entry
 * and forwards it to the host's OptionChangedListener. The rebuilding flag mutes those reports
 * while showOptions renders.
 */
package com.priravik.priravik.feature.options

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.ext.ViewUtils
import app.model.VisibilityMode as OptionVisibility
import app.model.OrderOption
import app.model.OrderTrackingInfo as Orderable
import app.notification.DimensionUtils
import app.notification.UiUtils
import util.SizeUtils
import com.priravik.base.R

class OptionsListView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttrs: Int = 0) : LinearLayout(context, attributeSet, defStyleAttrs) {

    /**
     * Filled by setOptions with it.clone() of each incoming option; row edits write their values
     * into these entries.
     */
    private val options = mutableListOf<OrderOption>()
    /**
     * Order from the last updateOptions call, used to compute the current options' visibility when
     * a new call arrives.
     */
    private var order: Orderable? = null
    private var titleText: String? = null

    private var titleTextColor: Int

    private var titleTextSize: Int

    private var titleView: TextView? = null
    private var optionsContainer: LinearLayout? = null

    private var rebuilding = false

    private var optionRenderer: OptionViewFactory
    private val optionListener: OptionViewFactory.OptionValueListener = object : OptionViewFactory.OptionValueListener {
        override fun onOptionValueChanged(option: OrderOption, newValue: String?) {
            // Changes reported while the option views are being rebuilt are ignored
            if (!rebuilding) {
                // Skips the case where both the new and the stored value are null or blank, such
                // as clearing a field that is already empty.
                if (!((newValue == null || newValue.isBlank()) && option.value.isNullOrBlank())) {
                    // A null or blank value passes once the stored one is non-blank, while a
                    // non-blank value passes only if it differs, so entering "A" over "A" reports
                    // nothing.
                    if (newValue == null || newValue.isBlank() || newValue != option.value) {
                        option.value = newValue
                        optionChangedListener?.onOptionChanged(option)
                    }
                }
            }
        }
    }

    fun interface OptionChangedListener {
        fun onOptionChanged(option: OrderOption)
    }

    init {
        // These defaults are set before readAttributes so XML attributes can override them; the
        // 14dp size becomes the fallback.
        titleTextSize = DimensionUtils.dpToPx(context, 14)
        titleTextColor = ContextCompat.getColor(context, R.color.BlackColor)
        // Must run before initViews, which reads the title text, color and size.
        readAttributes(context, attributeSet, defStyleAttrs)
        isClickable = true
        isFocusable = true
        ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LOCALE)
        val layoutInflater = LayoutInflater.from(context)
        // optionListener is already initialized here because its property is declared above this
        // block; the factory uses it for every row.
        optionRenderer = OptionViewFactory(context, layoutInflater, optionListener)
        initViews(context)
    }

    private fun initViews(context: Context) {
        orientation = VERTICAL
        with(TextView(context)) {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.START
            }
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            textDirection = View.TEXT_DIRECTION_LOCALE
            text = titleText
            setTextColor(titleTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
            val pad = DimensionUtils.dpToPx(context, 16)
            setPadding(pad, pad, pad, pad)
            // The title stays hidden when the titleText attribute is absent or blank.
            ViewUtils.setVisible(this, !titleText.isNullOrBlank())
            titleView = this
            this@OptionsListView.addView(this)
        }
        optionsContainer = LinearLayout(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = VERTICAL
            this@OptionsListView.addView(this)
        }
    }

    /**
     * Clears the container, then adds an optional top divider followed by one row per option, in
     * list order. DISABLED rows are shown blocked, VISIBLE rows are shown, and any other state is
     * GONE.
     */
    private fun renderOptions(order: Orderable, highlightEmptyRequired: Boolean, showDividerTop: Boolean) {
        optionsContainer?.removeAllViews()
        if (showDividerTop) {
            val inflater = LayoutInflater.from(context)
            optionsContainer?.addView(inflater.inflate(R.layout.layout_divider, this, false))
        }
        options.forEach { option ->
            val state = option.resolveVisibility(order)
            val showDivider = state == OptionVisibility.DISABLED
            val shouldShow = state == OptionVisibility.VISIBLE

            optionRenderer.createOptionView(
                vOptionsContainer = this,
                option = option,
                blocked = showDivider,
                availableEmptyListItem = true,
                highlightEmpty = highlightEmptyRequired,
                withDivider = true
            ).also { optionView ->
                optionView.visibility = if (shouldShow || showDivider) View.VISIBLE else View.GONE
                optionsContainer?.addView(optionView)
            }
        }
        // The whole view is shown after every render, even if all rows ended up GONE.
        ViewUtils.show(this)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.OptionsListView, defStyleAttr, 0)
        DimensionUtils.parse(array) {
            // getDimension returns pixels, which are rounded to an Int to match the pixel unit
            // used in initViews.
            titleTextSize = SizeUtils.round(getDimension(R.styleable.OptionsListView_titleTextSize, titleTextSize.toFloat()))
            titleTextColor = getColor(R.styleable.OptionsListView_titleTextColor, ContextCompat.getColor(context, R.color.BlackColor))
            titleText = getString(R.styleable.OptionsListView_titleText)
        }
    }

    /**
     * A null list leaves the options empty.
     */
    private fun setOptions(newOptions: List<OrderOption>?) {
        options.clear()
        newOptions?.forEach {
            options.add(it.clone())
        }
    }

    fun showOptions(_order: Orderable, highlightEmpty: Boolean, withDivider: Boolean) {
        if (options.isNotEmpty()) {
            // Set around rendering so value reports fired while rows are built don't reach
            // optionChangedListener; _order is not stored here.
            rebuilding = true
            renderOptions(_order, highlightEmpty, withDivider)
            rebuilding = false
        }
    }

    fun updateOptions(_options: List<OrderOption>?, _order: Orderable, withDivider: Boolean) {
        // Returns early only when UiUtils reports the same options and their visibility also
        // matches. For example, the same two options moving from [VISIBLE, DISABLED] to [VISIBLE,
        // VISIBLE] still rebuild.
        val sameOptions = UiUtils.isSameOptions(_options, options)
        if (sameOptions) {
            val newOptionsVisibility = _options?.map { it.resolveVisibility(_order) }
            val currentOptionsVisibility = options.map { it.resolveVisibility(this.order) }
            if (newOptionsVisibility == currentOptionsVisibility) {
                return
            }
        }

        setOptions(_options)
        this.order = _order

        // A null or empty list still replaces the stored options and order, then clears the rows
        // and hides the whole view.
        if (_options.isNullOrEmpty()) {
            optionsContainer?.removeAllViews()
            ViewUtils.hide(this)
            return
        }

        // Unlike showOptions, this render never highlights empty options and runs without the
        // rebuilding flag.
        renderOptions(_order, false, withDivider)
    }

    private var optionChangedListener: OptionChangedListener? = null

    /**
     * Only one listener is kept, so each call replaces the previous one.
     */
    fun setOptionChangedListener(_listener: OptionChangedListener) {
        optionChangedListener = _listener
    }

}
