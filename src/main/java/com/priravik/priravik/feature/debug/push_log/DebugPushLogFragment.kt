/*
 * Lists the push message log kept by DebugManager and keeps the list in step with it. The adapter
 * is built lazily from the current log. onStart refreshes it and registers a SharedPreferences
 * listener that reloads the log when the pushMessageLog key changes, and onStop unregisters it.
 * Tapping an entry opens the details screen with that entry's string as its data argument. The
 * clear menu item dispatches a ClearPushLog action.
 */
package com.priravik.priravik.feature.debug.push_log

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import app.databinding.DebugPushLogBinding
import base.BaseFragment
import debug.DebugAction
import debug.DebugFlags
import debug.DebugManager
import javax.inject.Inject

class DebugPushLogFragment : BaseFragment(R.layout.fragment_debug_push_log) {
    /**
     * Must be injected before the adapter or onStart first use it, since reading a lateinit field
     * earlier throws.
     */
    @Inject
    lateinit var debugManager: DebugManager
    private lateinit var binding: DebugPushLogBinding
    /**
     * A null log is treated as an empty list, here and in every refresh.
     */
    private val adapter by lazy {
        DebugPushLogAdapter(
            data = debugManager.getLog(DebugFlags.PushMessageLog) ?: listOf()
        ) { data ->
            findNavController().apply {
                navigate(
                    R.id.debugPushLogFragment_to_debugPushLogDetailsFragment,
                    Bundle(1).apply { putString("data", data) }
                )
            }
        }
    }

    /**
     * Only the pushMessageLog key triggers a reload. Changes to other keys in the same preferences
     * are ignored.
     */
    private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, s ->
        if ("pushMessageLog" == s) {
            adapter.update(
                debugManager.getLog(DebugFlags.PushMessageLog) ?: listOf()
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // If DebugManager has no preferences, nothing is registered, and the list refreshes only
        // on each onStart.
        debugManager.preferences?.registerOnSharedPreferenceChangeListener(preferencesListener)
        adapter.update(
            debugManager.getLog(DebugFlags.PushMessageLog) ?: listOf()
        )
    }

    override fun onStop() {
        super.onStop()
        debugManager.preferences?.unregisterOnSharedPreferenceChangeListener(preferencesListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = DebugPushLogBinding.bind(view)

        binding.recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))
        // Without an animator, refreshed items appear without change animations.
        binding.recyclerView.itemAnimator = null
        binding.recyclerView.adapter = adapter

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.clear_button -> {
                        // The adapter is not touched here. A refresh comes only from
                        // preferencesListener or from the next onStart.
                        debugManager.dispatch(DebugAction.ClearPushLog(null))
                    }
                }
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.debug_push_log_clear, menu)
            }
        }, viewLifecycleOwner, Lifecycle.State.STARTED)
    }
}
