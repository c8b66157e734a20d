package com.priravik.priravik.feature.analytics.ui

import analytics.AnalyticsProvider
import analytics.ScreenInfo
import app.ext.ViewUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.priravik.priravik.feature.core.AnalyticsLog
import app.databinding.ActivityAnalyticsBinding

class AnalyticsActivity : AppCompatActivity(), AnalyticsProvider {
    override fun getSession(): ScreenInfo = ScreenInfo("AnalyticsActivity")

    private var header: ViewGroup? = null
    private var topShadow: ViewGroup? = null
    private var bottomShadow: ViewGroup? = null
    private var scrollView: ScrollView? = null
    private var titleView: TextView? = null
    private lateinit var binding: ActivityAnalyticsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnalyticsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        header = binding.header
        scrollView = binding.scrollView
        topShadow = binding.topShadow
        bottomShadow = binding.bottomShadow
        titleView = binding.titleView

        // paint the status bar in the header colour
        val window = window
        // statusBarColor only takes effect when the translucent status flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls must come before the colour is
        // assigned.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The header colour drives the status bar and both shadows. If the header background is
        // not a ColorDrawable, the colour is 0.
        val colorPrimaryVariant = (header?.background as? ColorDrawable)?.color ?: 0
        window.statusBarColor = colorPrimaryVariant

        topShadow?.let { ViewUtils.setup(it) }
        bottomShadow?.let { ViewUtils.setup(it) }

        // initialize background for top shadow
        val viewShadowTop1 = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.argb(
                    255,
                    Color.red(colorPrimaryVariant),
                    Color.green(colorPrimaryVariant),
                    Color.blue(colorPrimaryVariant)
                ),
                Color.argb(
                    0,
                    Color.red(colorPrimaryVariant),
                    Color.green(colorPrimaryVariant),
                    Color.blue(colorPrimaryVariant)
                )
            )
        )
        // initialize background for bottom shadow
        val viewShadowBottom1 = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.argb(
                    0,
                    Color.red(colorPrimaryVariant),
                    Color.green(colorPrimaryVariant),
                    Color.blue(colorPrimaryVariant)
                ),
                Color.argb(
                    255,
                    Color.red(colorPrimaryVariant),
                    Color.green(colorPrimaryVariant),
                    Color.blue(colorPrimaryVariant)
                )
            )
        )
        viewShadowTop1.cornerRadius = 0f
        viewShadowBottom1.cornerRadius = 0f
        // Both gradients use the header's RGB with alpha forced to 255 and 0, so the header's own
        // alpha is ignored. The top one fades from opaque to transparent and the bottom one the
        // other way.
        topShadow?.background = viewShadowTop1
        bottomShadow?.background = viewShadowBottom1

        // The scroll is posted so it runs after the new text has been laid out, when the full
        // content height is known.
        titleView?.text = AnalyticsLog.getText()
        // set last position scroll
        scrollView?.post { scrollView?.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume so entries logged while this screen was hidden appear. On first
        // launch this runs right after onCreate, so the text is set twice.
        titleView?.text = AnalyticsLog.getText()
    }
}
