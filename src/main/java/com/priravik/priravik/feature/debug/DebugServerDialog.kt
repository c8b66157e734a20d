/*
 * Shows a bottom sheet, only in debug mode, with two tappable links: the first link's text as laid
 * out, and an address built from the device's Wi-Fi IPv4 address on port 8080. onViewCreated
 * checks the debug flag, reads the Wi-Fi connection info, fills and underlines the links, and
 * wires taps to ACTION_VIEW intents. Any failure in that setup hides the link views and shows the
 * error text instead. The footer close button reports to the listener given through newInstance or
 * setListener, and that listener decides whether to dismiss.
 */
package com.priravik.priravik.feature.debug

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import config.AppConfig
import app.databinding.DebugServerBinding
import app.ext.ViewUtils

class DebugServerDialog : DebugBottomSheetBase() {

    private lateinit var binding: DebugServerBinding
    /**
     * Held only as a field, not in the arguments bundle; while it is null, tapping close does
     * nothing.
     */
    private var listener: DialogListener? = null

    interface DialogListener {
        fun onCancel(dialog: BottomSheetDialogFragment)
    }


    companion object {
        fun newInstance(callback: DialogListener?): DebugServerDialog {
            val dialog = DebugServerDialog()
            dialog.setListener(callback)
            return dialog
        }
    }

    /**
     * Parses the link's current text as a URI and opens it with whatever app handles ACTION_VIEW;
     * runCatching discards any exception, such as no app being able to handle the URI, so the tap
     * simply has no effect.
     */
    private fun openFirstLink(v: View) {
        runCatching {
            val uri = Uri.parse(binding.firstLink.text.toString())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * Same as openFirstLink, but reads the text of ipLink, which onViewCreated sets to the built
     * address.
     */
    private fun openSecondLink(v: View) {
        runCatching {
            val uri = Uri.parse(binding.ipLink.text.toString())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * Only notifies the listener; the dialog does not dismiss itself here.
     */
    private fun onCloseClick(v: View) {
        listener?.onCancel(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent and not attached; the fragment attaches the returned root.
        binding = DebugServerBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // check throws IllegalStateException outside debug mode, and the catch below turns
            // that into the error state.
            check(AppConfig.Companion.instance.isDebug()) {
                "DebugDB works only in debug mode"
            }

            val wifiManager = (context?.getSystemService(Context.WIFI_SERVICE)) as? WifiManager

            // If the service or its connection info is null, the block is skipped, and the links
            // keep their layout defaults with no click handlers.
            val info = wifiManager?.connectionInfo
            info?.let {
                val ip = info.ipAddress
                // The IP address is stored in little-endian byte order
                val ipString = String.format(
                    "http://%d.%d.%d.%d:8080",
                    ip and 0xff,
                    ip shr 8 and 0xff,
                    ip shr 16 and 0xff,
                    ip shr 24 and 0xff
                )

                binding.firstLink.setOnClickListener { v -> openFirstLink(v) }
                // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds
                // underlining.
                binding.firstLink.paintFlags = binding.firstLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                binding.ipLink.setOnClickListener { v -> openSecondLink(v) }
                binding.ipLink.paintFlags = binding.firstLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                if (ipString.isNotEmpty()) {
                    binding.ipLink.text = ipString
                } else {
                    ViewUtils.hide(binding.ipLabel)
                    ViewUtils.hide(binding.ipLink)
                    ViewUtils.hide(binding.ipHint)
                }
            }
        } catch (e: Throwable) {
            // Logs the error and hides every link-related view, so errorText is the only body
            // content left visible.
            e.printStackTrace()
            ViewUtils.hide(binding.linksTitle)
            ViewUtils.hide(binding.firstLink)
            ViewUtils.hide(binding.ipLabel)
            ViewUtils.hide(binding.ipLink)
            ViewUtils.hide(binding.ipHint)
            ViewUtils.show(binding.errorText)
        }

        // Runs after the try/catch, so the footer is set up whether or not the link setup failed.
        ViewUtils.hide(binding.footer.footerDivider)
        binding.footer.closeButton.setText("Закрыть")
        binding.footer.closeButton.setOnClickListener { v -> onCloseClick(v) }
    }

    /**
     * Replaces any earlier listener; newInstance calls it right after construction.
     */
    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }


}
