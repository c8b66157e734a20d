/*
 * Lets the user set the origin, destination and date of a joint-trip search, keeps them in
 * SearchJointTripViewModel and forwards a submitted route to a listener. Points come back from
 * AddressSearchActivity through an activity-result launcher, and dates come from a
 * DatePickerDialog. The view model's points, date, error and route LiveData drive the text views,
 * the toasts and the listener call. Form state is seeded once from the saved state or the
 * arguments and is written back in onSaveInstanceState under the same keys.
 */
package com.priravik.priravik.feature.joint_trip

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.databinding.FragmentJointTripBinding
import app.model.RoutePoint
import app.ui.routelist.RoutePointItem
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

/**
 * The search form of the joint trips: origin, destination and date. A valid route goes to the
 * host's [RouteListener].
 */
class JointTripFragment : Fragment() {

    companion object {
        /**
         * Uses the same keys, extraPoints and extraDate, that onSaveInstanceState writes, so
         * restore reads either bundle the same way; a null date or point list is stored as null.
         */
        fun newInstance(points: List<RoutePointItem>?, date: Date?, listener: RouteListener): JointTripFragment =
            JointTripFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("extraPoints", points?.let { ArrayList(it) })
                    putSerializable("extraDate", date)
                }
                routeListener = listener
            }
    }

    /**
     * Set by setter injection. Every call on it is null-safe, so tracking is skipped when nothing
     * is injected.
     */
    @set:Inject
    var tracker: JointTripTracker? = null

    /** The view models come from the host's factory, the application's (Hilt's) view-model factory. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory

    /**
     * Set only by newInstance; it is not stored in the arguments.
     */
    private var routeListener: RouteListener? = null
    private var binding: FragmentJointTripBinding? = null
    /**
     * Scoped to this fragment, so the form state outlives view recreation; hostViewModel is shared
     * with the activity and is used here only to format dates.
     */
    private val viewModel: SearchJointTripViewModel by viewModels()
    private val hostViewModel: JointTripViewModel by activityViewModels()

    /**
     * Registered while the fragment is constructed, as the result API requires before the fragment
     * is started.
     */
    private val addressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled search or an empty result leaves the form unchanged.
        if (result.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
        val index = data.getIntExtra("point", -1)
        @Suppress("DEPRECATION")
        val point = data.getParcelableExtra<RoutePoint>("address")
        // Index 0 is tracked as the origin; any other value, including the -1 default, is tracked
        // as a destination and passed to setPoint unchanged.
        if (index == 0) tracker?.trackOriginSelected(point) else tracker?.trackDestinationSelected(point)
        viewModel.setPoint(requireContext(), index, point)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentJointTripBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        tracker?.trackSearchOpened()
        // Seeds only an empty view model, so a retained view model's points win over any bundle;
        // the saved state is preferred to the arguments.
        if (viewModel.points.value == null) viewModel.restore(savedInstanceState ?: arguments)

        // The first point is shown as the origin and the last as the destination, so a single
        // point fills both fields.
        viewModel.points.observe(viewLifecycleOwner) { points ->
            binding.tvFrom.text = points.firstOrNull()?.address?.title()
            binding.tvTo.text = points.lastOrNull()?.address?.title()
        }
        // Only the date half of the pair is used; a null date shows the any-date text.
        viewModel.date.observe(viewLifecycleOwner) { (date, _) ->
            binding.tvDate.text = if (date == null) getString(com.priravik.base.R.string.joint_trip_any_date)
            else hostViewModel.formatDate(requireContext(), date)
        }
        viewModel.error.observe(viewLifecycleOwner) { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        // Each route emission is a submitted search, so it is tracked first and then passed to the
        // listener.
        viewModel.route.observe(viewLifecycleOwner) { (points, date) ->
            tracker?.trackSearchClicked(points, date)
            routeListener?.onRouteChanged(points, date)
        }

        binding.tvFrom.setOnClickListener {
            tracker?.trackWhenceClicked()
            openAddressSearch(0)
        }
        binding.tvTo.setOnClickListener {
            tracker?.trackWhereClicked()
            openAddressSearch(1)
        }
        binding.btnSwap.setOnClickListener { viewModel.swapPoints() }
        binding.tvDate.setOnClickListener {
            tracker?.trackWhenClicked()
            selectDate()
        }
        binding.btnSearch.setOnClickListener { viewModel.submitRoute(requireContext()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Points are saved only when present, but the date key is written even when it is null.
        viewModel.points.value?.let { outState.putParcelableArrayList("extraPoints", ArrayList(it)) }
        outState.putSerializable("extraDate", viewModel.date.value?.first)
    }

    override fun onDestroyView() {
        // Dropped so the fragment does not hold the destroyed view hierarchy. The observers use
        // the local binding captured in onViewCreated and are tied to viewLifecycleOwner.
        binding = null
        super.onDestroyView()
    }

    private fun openAddressSearch(index: Int) {
        val intent = Intent(requireContext(), AddressSearchActivity::class.java)
        // Tells the search screen which field is being set: 0 for the origin, 1 for the
        // destination.
        intent.putExtra("extraPointIndex", index)
        addressLauncher.launch(intent)
    }

    private fun selectDate() {
        // Starts from today, or from the chosen date when one exists.
        val calendar = Calendar.getInstance()
        viewModel.date.value?.first?.let { calendar.time = it }
        DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            tracker?.trackTimeSelected()
            viewModel.updateDate(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
