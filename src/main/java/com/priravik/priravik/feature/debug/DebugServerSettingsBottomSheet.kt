/*
 * Shows a debug bottom sheet where the user can override the server URL, set an optional request
 * delay and flip three network switches, then passes the chosen values to a listener. The Factory
 * stores the starting values in the fragment arguments. onViewCreated copies them into the inputs
 * and switches, and the apply and cancel buttons report to the listener given to create or
 * setListener. The change-server switch turns the URL input and the ping switch on and off
 * together. The URL field's end icon opens a menu of hosts, read from remote config as a JSON list
 * of strings.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.priravik.base.R
import dagger.hilt.android.AndroidEntryPoint
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import com.google.gson.reflect.TypeToken as TypeCapture
import app.databinding.DialogDebugServerSettingsBinding
import javax.inject.Inject

@AndroidEntryPoint
class DebugServerSettingsBottomSheet : DebugBottomSheetBase() {

    /**
     * Receives the sheet's result. The parameters are nullable like create's, but onApplyClick
     * passes a non-null value for every field except requestDelay.
     */
    interface DebugServerSettingsListener {
        fun onSettingsApplied(
            dialog: BottomSheetDialogFragment,
            changeServer: Boolean,
            serverUrl: String?,
            requestDelay: Long?,
            disableSocket: Boolean?,
            disableHttpCache: Boolean?,
            enablePingForDevHosts: Boolean?
        )

        fun onDismissRequested(dialog: BottomSheetDialogFragment)
    }

    companion object Factory {
        private const val EXTRA_CHANGE_SERVER = "extraChangeServer"
        private const val EXTRA_SERVER_URL = "extraServerUrl"
        private const val EXTRA_REQUEST_DELAY = "extraRequestDelay"
        private const val EXTRA_DISABLE_SOCKET = "extraDisableSocket"
        private const val EXTRA_DISABLE_HTTP_CACHE = "extraDisableHttpCache"
        private const val EXTRA_ENABLE_PING_FOR_DEV_HOSTS = "extraEnablePingForDevHosts"

        /**
         * Nullable values other than serverUrl are stored only when non-null, so a missing key
         * reads back as its default in onViewCreated: false, or 0 for the delay. The listener is
         * kept in a field, not in the Bundle, so it is not restored along with the arguments if
         * the fragment is recreated.
         */
        fun create(
            changeServer: Boolean,
            serverUrl: String?,
            requestDelay: Long?,
            disableSocket: Boolean?,
            disableHttpCache: Boolean?,
            enablePingForDevHosts: Boolean?,
            callback: DebugServerSettingsListener?
        ): DebugServerSettingsBottomSheet =
            DebugServerSettingsBottomSheet()
                .also { it.setListener(callback) }
                .also { fragment ->
                    val extras = Bundle()
                    extras.putBoolean(EXTRA_CHANGE_SERVER, changeServer)
                    // A null URL is stored as null, and getString(key, "") in onViewCreated turns
                    // it into an empty field.
                    extras.putString(EXTRA_SERVER_URL, serverUrl)
                    if (requestDelay != null)
                        extras.putLong(EXTRA_REQUEST_DELAY, requestDelay)
                    if (disableSocket != null)
                        extras.putBoolean(EXTRA_DISABLE_SOCKET, disableSocket)
                    if (disableHttpCache != null)
                        extras.putBoolean(EXTRA_DISABLE_HTTP_CACHE, disableHttpCache)
                    if (enablePingForDevHosts != null)
                        extras.putBoolean(EXTRA_ENABLE_PING_FOR_DEV_HOSTS, enablePingForDevHosts)
                    fragment.arguments = extras
                }
    }

    /**
     * A subclass that captures List<String>, so Gson gets the full generic type instead of the
     * erased List.
     */
    private class ServerListTypeToken : TypeCapture<List<String>>()

    private lateinit var binding: DialogDebugServerSettingsBinding
    private var listener: DebugServerSettingsListener? = null
    /**
     * Replaced with a new PopupMenu each time the host list is opened.
     */
    private var popupMenu: PopupMenu? = null

    @Inject
    lateinit var getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase

    // Callbacks
    private fun onServerChangeToggled(button: CompoundButton, enabled: Boolean) {
        // The two are switched together, so turning change-server off also unchecks ping through
        // setPingEnabled.
        setServerUrlEnabled(enabled)
        setPingEnabled(enabled)
    }

    private fun onDevServerMenuClick() {
        // A missing value becomes an empty string. Gson returns null for empty JSON, and the ?:
        // return below treats that like a parse failure, so no menu opens.
        val serverList =
            getObjectFromRemoteConfigUseCase.getString("devServerList") ?: ""

        val devServers = runCatching {
            Gson().fromJson<List<String>>(serverList, ServerListTypeToken().type)
        }.getOrNull() ?: return

        // Null and empty entries are dropped before indexing, so each menu item id is its position
        // in hosts. For example, ["a", "", "b"] gives id 0 for a and id 1 for b.
        val hosts = devServers.filter { !it.isNullOrEmpty() }

        popupMenu = PopupMenu(binding.serverUrlInput.context, binding.serverUrlInput)

        hosts.indices.forEach { index ->
            popupMenu?.menu?.add(Menu.NONE, index, Menu.NONE, hosts[index])
        }

        popupMenu?.setOnMenuItemClickListener { item ->
            onDevServerSelected(hosts, item)
        }
        popupMenu?.show()
    }

    private fun onDevServerSelected(devServers: List<String>, item: MenuItem): Boolean {
        // itemId is the index set when the menu was built, so it looks up the same filtered list.
        binding.serverUrlInput.setText(devServers[item.itemId])
        // Moves the cursor to the end of the inserted host. Returning false reports the click as
        // not handled.
        binding.serverUrlInput.setSelection(binding.serverUrlInput.text?.length ?: 0)
        return false
    }

    private fun onCloseClick() {
        listener?.onDismissRequested(this)
    }

    private fun onApplyClick() {
        listener?.onSettingsApplied(
            dialog = this,
            changeServer = binding.changeServerSwitch.isChecked,
            serverUrl = binding.serverUrlInput.text.toString(),
            requestDelay = runCatching {
                // A blank or non-numeric delay makes toLong throw, and runCatching turns that into
                // a null delay.
                binding.requestDelayInput.text.toString().toLong()
            }.getOrNull(),
            disableSocket = binding.disableSocketSwitch.isChecked,
            disableHttpCache = binding.disableHttpCacheSwitch.isChecked,
            enablePingForDevHosts = binding.pingForDevHostsSwitch.isChecked
        )
    }

    // Private
    private fun setPingEnabled(enabled: Boolean) {
        // Disabling unchecks the switch, but enabling does not bring back its earlier checked
        // state.
        if (enabled.not()) {
            binding.pingForDevHostsSwitch.isChecked = false
        }

        binding.pingForDevHostsContainer.alpha = if (enabled) 1f else 0.6f
        binding.pingForDevHostsSwitch.isEnabled = enabled
    }

    private fun setServerUrlEnabled(enabled: Boolean) {
        binding.serverUrlLayout.isEndIconVisible = enabled
        binding.serverUrlInput.isEnabled = enabled
        binding.serverUrlInput.alpha = if (enabled) 1f else 0.6f
    }

    // Public
    fun setListener(listener: DebugServerSettingsListener?) {
        this.listener = listener
    }

    // Framework
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogDebugServerSettingsBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fields are filled before the listeners below are attached, so these starting values
        // do not trigger onServerChangeToggled.
        arguments?.also { arguments ->
            binding.changeServerSwitch.isChecked = arguments.getBoolean(EXTRA_CHANGE_SERVER, false)
            setServerUrlEnabled(binding.changeServerSwitch.isChecked)
            binding.serverUrlInput.setText(arguments.getString(EXTRA_SERVER_URL, ""))
            // A delay of 0 or less, including a missing key, leaves the field empty instead of
            // showing 0.
            binding.requestDelayInput.setText(arguments.getLong(EXTRA_REQUEST_DELAY, 0).takeIf { it > 0 }?.toString())
            binding.disableSocketSwitch.isChecked = arguments.getBoolean(EXTRA_DISABLE_SOCKET, false)
            binding.disableHttpCacheSwitch.isChecked = arguments.getBoolean(EXTRA_DISABLE_HTTP_CACHE, false)
            binding.pingForDevHostsSwitch.isChecked = arguments.getBoolean(EXTRA_ENABLE_PING_FOR_DEV_HOSTS, false)
            // This runs after the ping value is set, so a turned-off change-server switch
            // overrides a true ping argument. For example, changeServer false with ping true shows
            // ping unchecked and disabled.
            setPingEnabled(binding.changeServerSwitch.isChecked)
        }

        // State
        binding.changeServerSwitch.setOnCheckedChangeListener { button, isChecked ->
            onServerChangeToggled(button, isChecked)
        }

        // Actions
        binding.serverUrlLayout.setEndIconOnClickListener { onDevServerMenuClick() }

        // Buttons
        binding.buttons.cancelButton.setOnClickListener { onCloseClick() }
        binding.buttons.applyButton.setOnClickListener { onApplyClick() }
    }
}
