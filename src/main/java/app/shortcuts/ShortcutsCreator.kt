/*
 * Publishes dynamic launcher shortcuts for favourites, replacing the set published before;
 * updateShortcuts re-runs create with the full list.
 */
package app.shortcuts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.model.Template
import com.priravik.base.R
import config.AppConfig

/**
 * Launcher shortcuts for the saved favourite routes: each opens the order screen with that
 * favourite (the app's "order" link with a "favorite" parameter).
 */
class ShortcutsCreator(private val context: Context) {

    fun create(favorites: List<Template>, placeId: Int?) {
        // When the limit can't be read, 4 is used, and a negative limit becomes 0, which leaves no
        // shortcuts.
        val max = runCatching { ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) }.getOrDefault(4).coerceAtLeast(0)
        // Favourites without an id or name are filtered out before the limit applies. With a limit
        // of 4 and an unnamed first favourite, the next four are used.
        val shortcuts = favorites
            .filter { it.id != null && !it.name.isNullOrBlank() }
            .take(max)
            .map { favorite ->
                val link = Uri.parse("${AppConfig.instance().getURLPrefix()}://order?favorite=${favorite.id}")
                // setPackage keeps the link inside this app.
                val intent = Intent(Intent.ACTION_VIEW, link).setPackage(context.packageName)
                // The id comes from the favourite id, so each favourite keeps one shortcut across
                // updates.
                ShortcutInfoCompat.Builder(context, "favorite_${favorite.id}")
                    .setShortLabel(favorite.name.orEmpty())
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_notification))
                    .setIntent(intent)
                    .build()
            }
        // Any error from publishing is swallowed.
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts) }
    }

    fun updateShortcuts(favorites: MutableList<Template>, newTemplateId: Int?) = create(favorites, null)
}
