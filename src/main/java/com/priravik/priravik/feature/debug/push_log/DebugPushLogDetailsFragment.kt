/*
 * Shows the text from the navigation argument data, cut at its first '|', and offers a share menu
 * item for that text. onViewCreated fills the TextView first. onViewStateRestored then registers a
 * menu provider tied to the view lifecycle, which reads the same text both when the menu is built
 * and when share is picked. For example, "title | body" shows "title", and input without '|' is
 * shown whole but trimmed.
 */
package com.priravik.priravik.feature.debug.push_log

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.navArgs
import com.priravik.base.R
import app.databinding.DebugPushLogDetailsBinding

class DebugPushLogDetailsFragment : Fragment(R.layout.fragment_debug_push_log_details) {
    private val args: DebugPushLogDetailsFragmentArgs by navArgs()
    private lateinit var binding: DebugPushLogDetailsBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = DebugPushLogDetailsBinding.bind(view)

        // Only the part before the first '|' is shown
        binding.root.text = args.data.split('|', limit = 2).firstOrNull()?.trim() ?: ""
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        requireActivity().addMenuProvider(object : MenuProvider {
            // One ACTION_SEND intent is reused, and its EXTRA_TEXT is overwritten on each share.
            private val intent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = Intent.ACTION_SEND
                type = "text/plain"
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.share) {
                    intent.putExtra(Intent.EXTRA_TEXT, binding.root.text)
                    startActivity(Intent.createChooser(intent, null))
                }
                // True is returned for every item, so every selection is reported as handled, not
                // only share.
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // A blank text adds no share item at all.
                if (!binding.root.text.isNullOrBlank()) {
                    menuInflater.inflate(R.menu.debug_push_log_share, menu)
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.STARTED)
    }
}
