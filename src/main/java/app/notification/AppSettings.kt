package app.notification

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import com.priravik.priravik.PriravikApplication
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide display settings: theme, status bar, lock and store state. [initialize] binds it
 * to the application at start.
 */
class AppSettings private constructor() {

    companion object {
        @JvmStatic
        val instance: AppSettings by lazy { AppSettings() }

        @JvmStatic
        @JvmName("obtainInstance") fun getInstance(): AppSettings = instance

        /** True while the screen draws under a transparent status bar. */
        @JvmStatic
        val transparentStatusBar = MutableStateFlow(false)
    }

    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    private val appContext: Context?
        get() = context ?: runCatching { PriravikApplication.context }.getOrNull()

    fun isNightMode(): Boolean {
        val configuration = appContext?.resources?.configuration ?: return PriravikApplication.isDarkTheme
        return (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun isDarkTheme(): Boolean = PriravikApplication.isDarkTheme || isNightMode()

    val isAlternateStore: Boolean
        get() = UiUtils.isAlternateStore()

    val isDeviceLocked: Boolean
        get() = (appContext?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true

    /** MIUI's full-screen gesture navigation (no navigation bar). */
    val isFullscreen: Boolean
        get() = appContext?.let {
            runCatching { Settings.Global.getInt(it.contentResolver, "force_fsg_nav_bar", 0) != 0 }.getOrNull()
        } == true

    /** The colour theme chosen in Decor; applying it switches AppCompat's night mode. */
    class ThemeStoreInstance private constructor() {
        companion object {
            private val store by lazy { ThemeStoreInstance() }

            @JvmStatic
            fun getInstance(): ThemeStoreInstance = store
        }

        @Volatile
        private var current: theme.AppTheme = theme.AppTheme.SYSTEM

        fun getTheme(): theme.AppTheme = current

        fun setTheme(theme: theme.AppTheme) {
            current = theme
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(theme.nightMode)
        }
    }
}
