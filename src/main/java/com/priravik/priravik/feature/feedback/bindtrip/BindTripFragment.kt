/*
 * Lists the user's rides so one can be picked for binding, and passes the choice up to the host
 * activity. The host must implement Callbacks; this is checked in onAttach, and the reference is
 * dropped in onDetach. The view model observes the view lifecycle from onViewCreated until
 * onDestroyView. Its rides LiveData delivers a list together with a status: an empty list ends the
 * screen through onNoTripsFound, and otherwise each ride is converted to an adapter item. Adapter
 * taps come back through onTripSelected and are forwarded to the host.
 */
package com.priravik.priravik.feature.feedback.bindtrip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.dialog.BaseMessageFragment
import app.notification.SnackbarHelper
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import app.databinding.FragmentBindTripBinding

class BindTripFragment : BaseMessageFragment(), SimpleRidesAdapter.TripSelectListener {

    private lateinit var binding: FragmentBindTripBinding

    private val viewModel: BindTripViewModel by viewModels()

    /** The host activity's view-model factory (Hilt's), which builds the view models this screen uses. */
    override val defaultViewModelProviderFactory: androidx.lifecycle.ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory
    private var callbacks: Callbacks? = null
    /**
     * Built lazily because requireContext works only once the fragment is attached. The same
     * adapter instance is kept when the view is recreated.
     */
    private val adapter: SimpleRidesAdapter by lazy {
        SimpleRidesAdapter(context = requireContext(), listener = this)
    }

    /**
     * Anchors snackbars to the ride list, and falls back to the base class's snackbar when the
     * helper returns null.
     */
    override fun createSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarHelper.makeSnackbar(
                binding.ridesList,
                message,
                duration
        ) ?: super.createSnackbar(message, duration)
    }

    override fun onTripSelected(tripId: Long) {
        callbacks?.onTripSelected(tripId)
    }

    /**
     * Shows a connection-error snackbar in place of the base class's handling.
     */
    override fun handleRestartAppException(e: Exception?) {
        showSnackbarMessage(getString(R.string.ConnectionErrorMsg), 0)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Callbacks) {
            callbacks = context
        } else {
            throw RuntimeException("Context must implement RidesFragment.Callbacks")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentBindTripBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.ridesList.setAdapter(adapter)
        viewLifecycleOwner.lifecycle.addObserver(viewModel)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed. Rides whose
        // toAdapterItem returns null are dropped, so a non-empty list can still leave the adapter
        // empty without calling onNoTripsFound.
        viewModel.getRides().observe(viewLifecycleOwner) { (list, status) ->
            if (list.isEmpty()) {
                callbacks?.onNoTripsFound()
            } else {
                adapter.setItems(list.mapNotNull { it.toAdapterItem(status, requireContext()) })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addObserver call in onViewCreated, so a recreated view doesn't register
        // the view model twice.
        viewLifecycleOwner.lifecycle.removeObserver(viewModel)
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    interface Callbacks {
        fun onTripSelected(tripId: Long)

        fun onNoTripsFound()
    }
}
