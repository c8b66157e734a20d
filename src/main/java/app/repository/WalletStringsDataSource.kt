/*
 * Maps an onboarding type and a key such as "title" to a string resource. Each known type has its
 * own lazily built map of resource ids; getStringResource picks the map by type, and resourceFor
 * turns the id into a StringResource. Unknown types, unknown keys and zero ids all give
 * NoResource.
 */
package app.repository

import com.priravik.base.R
import resource.NoResource
import resource.Resource
import resource.StringResource

class WalletStringsDataSource : StringsDataSource {

    /**
     * Built on first access and reused afterwards; the other maps below work the same way.
     */
    private val walletConnectedStrings: Map<String, Int> by lazy {
        mapOf(
            "title" to R.string.WalletConnectedTitle,
            "description" to R.string.WalletConnectedDescription,
            "button" to R.string.WalletConnectedButton,
        )
    }

    private val walletNeedConnectStrings: Map<String, Int> by lazy {
        mapOf(
            "title" to R.string.WalletNeedConnectTitle,
            "description" to R.string.WalletNeedConnectDescription,
            "button" to R.string.WalletNeedConnectButton,
        )
    }

    private val walletNeedRegistrationStrings: Map<String, Int> by lazy {
        // Has no "title" entry, so a title request for this type returns NoResource.
        mapOf(
            "description" to R.string.WalletNeedRegistrationDescription,
            "button" to R.string.Ok,
        )
    }

    private val sharedDetailsStrings: Map<String, Int> by lazy {
        mapOf(
            "title" to R.string.SharedDetailsTitle,
            "description" to R.string.SharedDetailsDescription,
            "button" to R.string.SharedDetailsButton,
        )
    }

    private val sharedSearchStrings: Map<String, Int> by lazy {
        mapOf(
            "title" to R.string.SharedSearchTitle,
            "description" to R.string.SharedSearchDescription,
            "button" to R.string.SharedSearchButton,
        )
    }

    override fun getStringResource(type: String, resource: String): StringResource {
        // Type strings must match exactly, case included: ("SHARED_SEARCH", "button") gives
        // SharedSearchButton, while ("shared_search", "button") gives NoResource.
        return when (type) {
            "WALLET_CONNECTED" -> walletConnectedMap().resourceFor(resource)
            "WALLET_NEED_CONNECT" -> walletNeedConnectMap().resourceFor(resource)
            "WALLET_NEED_REGISTRATION" -> walletNeedRegistrationMap().resourceFor(resource)
            "SHARED_DETAILS" -> sharedDetailsMap().resourceFor(resource)
            "SHARED_SEARCH" -> sharedSearchMap().resourceFor(resource)
            else -> NoResource
        }
    }

    private fun walletConnectedMap() = walletConnectedStrings
    private fun walletNeedConnectMap() = walletNeedConnectStrings
    private fun walletNeedRegistrationMap() = walletNeedRegistrationStrings
    private fun sharedDetailsMap() = sharedDetailsStrings
    private fun sharedSearchMap() = sharedSearchStrings

    /**
     * A missing key and a zero id are both treated as absent; any other id is wrapped as a
     * Resource.
     */
    private fun Map<String, Int>.resourceFor(value: String): StringResource =
        when (val resId = this[value]) {
            0, null -> NoResource
            else -> Resource.of(Resource.id(resId))
        }
}
