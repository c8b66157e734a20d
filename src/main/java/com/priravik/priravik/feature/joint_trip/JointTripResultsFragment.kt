/*
 * Shows the search results for a route and date in a pull-to-refresh list and passes the user on
 * through a JointTripNavigator. Tapping a row asks the view model to load that trip, and its
 * response goes to the navigator. The change-route button sends the current points and date back,
 * and the order button has the view model emit an intent for the navigator.
 * ResultsJointTripViewModel holds the route, results, selected order and loading state, so results
 * outlive view recreation and are fetched only when none are held.
 */
package com.priravik.priravik.feature.joint_trip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.FragmentJointTripResultsBinding
import app.ext.ViewUtils
import app.model.SearchResultJointTrip
import app.ui.routelist.RoutePointItem
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject

/**
 * The found joint trips for a route and date. A tap opens the trip card, and the bottom button
 * hands over to a regular order with the same route.
 */
class JointTripResultsFragment : Fragment() {

    companion object {
        fun newInstance(points: List<RoutePointItem>?, date: Date?, navigator: JointTripNavigator): JointTripResultsFragment =
            JointTripResultsFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("extraPoints", points?.let { ArrayList(it) })
                    putSerializable("extraDate", date)
                }
                this.navigator = navigator
            }
    }

    /**
     * Set by setter injection; every call on it is null-safe.
     */
    @set:Inject
    var searchAnalytics: JointTripListener? = null

    /** The view models come from the host's factory, the application's (Hilt's) view-model factory. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory

    /**
     * Set only by newInstance; it is not stored in the arguments.
     */
    private var navigator: JointTripNavigator? = null
    private var binding: FragmentJointTripResultsBinding? = null
    private val viewModel: ResultsJointTripViewModel by viewModels()
    private var adapter: JointTripAdapter? = null
    /**
     * Makes onStateRestored fire at most once per fragment instance; it is not reset in
     * onDestroyView.
     */
    private var restoredTracked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentJointTripResultsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val adapter = JointTripAdapter(requireContext(), null, object : JointTripAdapter.ItemClickListener {
            override fun onItemClick(position: Int, item: SearchResultJointTrip?) {
                // Taps are ignored while the adapter reports a selection, which is set from
                // orderIdLive below.
                if (this@JointTripResultsFragment.adapter?.hasSelection() == true) return
                searchAnalytics?.onItemLoaded(position, this@JointTripResultsFragment.adapter?.itemCount ?: 0, item?.id ?: 0L)
                // Runs in the view's lifecycle scope, so the call is cancelled if the view is
                // destroyed first.
                viewLifecycleOwner.lifecycleScope.launch { viewModel.goToJointTripInfo(requireContext(), item) }
            }
        })
        this.adapter = adapter
        val layoutManager = LinearLayoutManager(requireContext())
        binding.rvResults.layoutManager = layoutManager
        binding.rvResults.adapter = adapter
        binding.rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reports the last visible position and the current items on every scroll step, so
                // one fling can produce many calls.
                searchAnalytics?.onItemsUpdated(layoutManager.findLastVisibleItemPosition(), adapter.snapshotItems())
            }
        })

        // The arguments seed the view model only once; later view recreations keep its route.
        if (viewModel.pointsLive.value == null) viewModel.initFromBundle(arguments)

        viewModel.loadingLive.observe(viewLifecycleOwner) { if (it == true) ViewUtils.show(binding.pbLoading) else ViewUtils.gone(binding.pbLoading) }
        // Results end both the pull-to-refresh spinner and the loader.
        viewModel.resultsLive.observe(viewLifecycleOwner) { results ->
            binding.srlRefresh.isRefreshing = false
            ViewUtils.gone(binding.pbLoading)
            adapter.setItems(results)
            if (!restoredTracked) {
                restoredTracked = true
                searchAnalytics?.onStateRestored(arguments, results.size)
            }
            // Posted so the list has laid out the new items before the last visible position is
            // read.
            binding.rvResults.post { searchAnalytics?.onItemsUpdated(layoutManager.findLastVisibleItemPosition(), results) }
        }
        viewModel.noResultsLive.observe(viewLifecycleOwner) { if (it) ViewUtils.show(binding.tvEmpty) else ViewUtils.gone(binding.tvEmpty) }
        viewModel.orderIdLive.observe(viewLifecycleOwner) { adapter.setSelectedId(it) }
        viewModel.responseLive.observe(viewLifecycleOwner) { navigator?.onInfoSelected(it) }
        viewModel.orderIntentLive.observe(viewLifecycleOwner) { navigator?.onIntentResult(it) }
        viewModel.errorMessageLive.observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrEmpty()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        viewModel.permissionRequestLive.observe(viewLifecycleOwner) { retry ->
            Toast.makeText(requireContext(), getString(com.priravik.base.R.string.ConnectionErrorMsg), Toast.LENGTH_SHORT).show()
            // The view model supplies a retry action, which runs 3000 ms after the
            // connection-error toast through the root view.
            binding.root.postDelayed(retry, 3000)
        }

        binding.srlRefresh.setOnRefreshListener { viewModel.updateResults() }
        binding.btnChangeRoute.setOnClickListener {
            // A missing point list is sent as empty, and the date may be null.
            navigator?.onRouteSelected(viewModel.pointsLive.value.orEmpty(), viewModel.dateLive.value)
        }
        binding.btnCreateOrder.setOnClickListener {
            searchAnalytics?.onRefresh()
            viewModel.sendOrderIntent()
        }

        // Only a first load shows the loader and fetches. When results are already held, the
        // results observer above has already redrawn them.
        if (viewModel.resultsLive.value == null) {
            ViewUtils.show(binding.pbLoading)
            viewModel.updateResults()
        } else {
            ViewUtils.gone(binding.pbLoading)
        }
    }

    override fun onDestroyView() {
        binding = null
        // Cleared along with the binding, so the fragment drops the old view's adapter.
        adapter = null
        super.onDestroyView()
    }
}
