package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import javax.inject.Inject
import javax.inject.Singleton

/** The device's network state. */
@Singleton
class NetworkManager @Inject constructor(context: Context) {

    private val connectivity = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun capabilities(): NetworkCapabilities? =
        connectivity?.let { manager -> manager.activeNetwork?.let { manager.getNetworkCapabilities(it) } }

    /** A network is connected (it may not reach the internet). */
    fun isConnected(): Boolean = capabilities() != null

    /** A connected network that offers internet access. */
    fun isNetworkAvailable(): Boolean =
        capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** A network whose internet access the system has checked. */
    fun isOnline(): Boolean {
        val capabilities = capabilities() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Online or not; null when the state cannot be read. */
    fun getNetworkState(): Boolean? = connectivity?.let { isOnline() }
}
