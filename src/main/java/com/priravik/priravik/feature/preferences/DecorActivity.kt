/*
 * Settings screen where the user picks a color theme from a list dialog and an app icon from a
 * horizontal list. onCreate assigns binding before calling setupViews, bindClickListeners and
 * displayContent, and that order matters because setupViews and the click wiring read binding.
 * Picking a different theme saves its id in prefs, swaps the theme in the shared AppSettings
 * store, updates the label and sets restartRequired. That flag returns to the caller in the
 * "restart_activity" extra when the screen closes. Icon picks go straight to appIconManager and
 * analytics, and selectedIcon follows the latest pick.
 */
package com.priravik.priravik.feature.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppIconListener
import app.dialog.ListDialogs
import extensions.applyHomeIndicator
import app.notification.AppSettings
import app.prefs.AppPreferences
import analytics.ScreenInfo
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.tools.ui.PaddingItemDecoration
import theme.AppTheme
import app.databinding.PreferencesBinding
import javax.inject.Inject

class DecorActivity : DecorActivityBase() {

    /**
     * Only applyTheme sets this, so it stays false unless a different theme was actually applied
     * during this visit.
     */
    private var restartRequired = false
    var selectedIcon = AppIconType.MainIcon
    @Inject
    lateinit var appIconAnalytics: AppIconListener
    @Inject
    lateinit var prefs: AppPreferences

    /**
     * Scans the theme list for the stored theme's id and returns its position, falling back to 0
     * when nothing matches so the dialog then preselects the first entry.
     */
    private val findCurrentThemeIndex: Int
        get() {
            val appTheme = AppSettings.ThemeStoreInstance.getInstance().getTheme()
            for ((index, item) in AppTheme.Companion.getThemes().withIndex()) {
                if (item.id == appTheme.id) {
                    return index
                }
            }
            return 0
        }

    @Inject
    lateinit var appIconManager: com.priravik.priravik.feature.preferences.AppIconManager

    lateinit var binding: PreferencesBinding

    /**
     * The index comes from the dialog, whose labels are built from the same getThemes() list, so
     * positions line up; picking the current theme returns early and leaves restartRequired
     * untouched.
     */
    private fun selectTheme(selectedTheme: Int) {
        val items = AppTheme.Companion.getThemes()
        val appTheme = items[selectedTheme]
        val currentTheme = AppSettings.ThemeStoreInstance.getInstance().getTheme()
        if (appTheme.id == currentTheme.id) {
            return
        }
        prefs.setThemeValue(appTheme.id.toString())
        applyTheme(appTheme)
    }

    private fun applyTheme(theme: AppTheme) {
        hidePushDialog()
        AppSettings.ThemeStoreInstance.getInstance().setTheme(theme)
        binding.themeName.setText(theme.getName(hostContext))
        restartRequired = true
    }

    override fun bindClickListeners() {
        super.bindClickListeners()
        binding.themeButton.setOnClickListener(ThemeClickListener())
    }

    override fun getAnalyticsScreen(): ScreenInfo {
        return ScreenInfo("DecorActivity")
    }

    override fun setupViews() {
        super.setupViews()
        val view = findViewById<View>(R.id.tool_bar)
        setToolbar(view as? Toolbar)
        setSupportActionBar(getToolbar())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.applyHomeIndicator(this)
        supportActionBar?.setHomeActionContentDescription(R.string.back)
        supportActionBar?.setTitle(R.string.Decor)
        binding.themeName.setText(AppSettings.ThemeStoreInstance.getInstance().getTheme().getName(hostContext))
        val recyclerView = binding.iconList
        val centeredLayoutManager = object : LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            // Scrolls with the item offset by half the screen width
            override fun scrollToPosition(position: Int) {
                // Places the item's leading edge half the screen width in, e.g. 540 px on a 1080
                // px wide display, rather than at the list's start.
                super.scrollToPositionWithOffset(position, recyclerView.resources.displayMetrics.widthPixels / 2)
            }
        }
        recyclerView.setLayoutManager(centeredLayoutManager)

        // Converts 8 dp to pixels for the current density, e.g. 16 px at density 2.0; toInt
        // truncates any fraction.
        val spacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            recyclerView.resources.displayMetrics
        ).toInt()
        val horizontalDecorator = PaddingItemDecoration(
            1,
            spacingPx,
            spacingPx
        )
        recyclerView.addItemDecoration(horizontalDecorator)

        val icons = appIconManager.getAvailableIcons()
        // Read before the adapter is built so the adapter receives the active icon along with the
        // list.
        selectedIcon = appIconManager.getActiveIcon(this)
        recyclerView.setAdapter(AppIconAdapter(icons, selectedIcon, object : AppIconAdapter.OnIconSelectedListener {
            override fun onIconSelected(icon: AppIconType) {
                appIconManager.setActiveIcon(this@DecorActivity, icon)
                appIconAnalytics.changeAppIcon(icon)
                selectedIcon = icon
            }
        }))
        // indexOf gives -1 when the active icon is not among the available ones, in which case the
        // list scrolls to the first item.
        val selectedPosition = icons.indexOf(selectedIcon)
        recyclerView.scrollToPosition(if (selectedPosition >= 0) selectedPosition else 0)
    }

    /**
     * Always reports RESULT_OK; the caller tells a theme change apart only through the boolean
     * extra.
     */
    public override fun onBackPressed() {
        val result = Intent()
        result.putExtra("restart_activity", restartRequired)
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PreferencesBinding.inflate(layoutInflater)
        // When the content view cannot be set, the remaining setup is skipped, although binding
        // has already been inflated.
        if (!setContentViewSafely(binding.root)) {
            return
        }
        setupViews()
        bindClickListeners()
        displayContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed so the restart result is set before
        // finishing.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ThemeClickListener : View.OnClickListener {
        inner class ThemeSelectionListener(private val activity: DecorActivity) : ListDialogs.OnItemSelectedListener {
            override fun onItemSelected(index: Int, value: String) {
                activity.selectTheme(index)
            }
        }

        override fun onClick(v: View?) {
            // Labels fall back to empty strings when hostContext is null, keeping the list the
            // same length as getThemes() so selected indexes still map to themes.
            ListDialogs.newInstance(
                    getString(R.string.Theme),
                    AppTheme.Companion.getThemes().map { hostContext?.getString(it.nameRes) ?: "" },
                    findCurrentThemeIndex, ThemeSelectionListener(this@DecorActivity)
            ).show(supportFragmentManager, dialogTag())
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, DecorActivity::class.java)
        }
    }
}
