package app.interactor

import android.os.Bundle

/**
 * Hands arguments from one screen to the next: navigate() keeps the bundle under the screen's
 * name and opens that screen, which reads the bundle back and clears it.
 */
interface NavigateInteractor {
    fun navigate(screen: String, arguments: Bundle?)
    fun setArguments(screen: String, arguments: Bundle?)
    fun getArguments(screen: String): Bundle?
    fun clearArguments(screen: String)
    fun getBundle(screen: String): Bundle? = getArguments(screen)
    fun clearBundle(screen: String) = clearArguments(screen)
}
