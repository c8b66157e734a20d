/*
 * Keeps screen arguments in a concurrent in-memory map keyed by screen name, and starts each
 * screen's activity by its class name. The bundle is both stored in the map and put into the
 * intent extras, so the opened screen can read it either way.
 */
package app.interactor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

class NavigateInteractorImpl(private val context: Context) : NavigateInteractor {

    private val arguments = ConcurrentHashMap<String, Bundle>()

    override fun navigate(screen: String, arguments: Bundle?) {
        setArguments(screen, arguments)
        // An unknown screen name still stores the arguments but opens nothing.
        val activity = SCREENS[screen] ?: return
        // NEW_TASK allows starting the activity from a non-activity context. CLEAR_TOP brings an
        // existing instance of the screen forward and closes the activities above it.
        val intent = Intent().setClassName(context.packageName, activity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        arguments?.let { intent.putExtras(it) }
        context.startActivity(intent)
    }

    override fun setArguments(screen: String, arguments: Bundle?) {
        // A null bundle removes what was kept, because the concurrent map cannot hold null values.
        if (arguments == null) this.arguments.remove(screen) else this.arguments[screen] = arguments
    }

    override fun getArguments(screen: String): Bundle? = arguments[screen]

    override fun clearArguments(screen: String) {
        arguments.remove(screen)
    }

    private companion object {
        // Named rather than referenced, so the screens stay free to depend on this interactor.
        val SCREENS = mapOf(
            "LOGIN" to "com.priravik.priravik.feature.login.LoginActivity",
            "MAIN" to "com.priravik.priravik.feature.main.MainActivityV2",
            "REQUIRED_PROFILE" to "com.priravik.priravik.feature.profile.required.RequiredProfileActivity"
        )
    }
}
