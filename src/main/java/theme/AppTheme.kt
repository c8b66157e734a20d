/*
 * Defines the three selectable themes. Each pairs a stored id with a label resource and an
 * AppCompat night mode, and fromId maps a stored id back to its theme.
 */
package theme

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.priravik.base.R

/**
 * A colour theme the user can pick: light, dark, or following the system setting.
 */
data class AppTheme(
    val id: String,
    @StringRes val nameRes: Int,
    val nightMode: Int
) {
    /**
     * Without a context the id itself is returned, e.g. "dark".
     */
    fun getName(context: Context?): String = context?.getString(nameRes) ?: id

    companion object {
        val LIGHT = AppTheme("light", R.string.ThemeLight, AppCompatDelegate.MODE_NIGHT_NO)
        val DARK = AppTheme("dark", R.string.ThemeDark, AppCompatDelegate.MODE_NIGHT_YES)
        val SYSTEM = AppTheme("system", R.string.ThemeSystem, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        /**
         * Listing order is system, light, dark.
         */
        fun getThemes(): List<AppTheme> = listOf(SYSTEM, LIGHT, DARK)

        /**
         * A null or unknown id, e.g. nothing stored yet, gives SYSTEM.
         */
        fun fromId(id: String?): AppTheme = getThemes().firstOrNull { it.id == id } ?: SYSTEM
    }
}
