/*
 * Runs the address search screen. Typed text goes to the view model, and each state it publishes
 * becomes list rows with distances from the last known location. A tap returns the chosen address
 * and the searched point index as the activity result. A map view is added at start but stays
 * hidden until the map row is tapped; once the map settles, the address at its focus is searched.
 * Errors stop the progress ring and show a snackbar.
 */
package com.priravik.priravik.feature.address_search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.ActivityAddressSearchBinding
import app.interactor.OrderController
import app.maps.init.GeoUtils
import app.model.RoutePoint as Address
import app.model.DriverAddress
import app.model.RoutePoint
import app.ui.adapters.AddressSearchAdapter
import com.carto.ui.MapEventListener
import com.carto.ui.MapView
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.main.MainActivityV2
import javax.inject.Inject

/**
 * Address search: a text query searched by [AddressSearchViewModel], its results listed, and the
 * chosen one returned to the caller as "address" (with "point", the index searched for, and
 * "service_point" for an address-less order).
 */
class AddressSearchActivity : BaseActivity() {

    @Inject
    lateinit var viewModelFactory: AddressSearchViewModelFactory

    @Inject
    lateinit var orderController: OrderController

    /**
     * Created on first access by the viewModels delegate and kept in the activity's view-model
     * store across configuration changes.
     */
    val viewModel: AddressSearchViewModel by viewModels { ViewModelFactory(this) }

    lateinit var binding: ActivityAddressSearchBinding

    var mapView: MapView? = null

    var locationOverlay: LocationOverlay? = null

    val mapHandler = Handler(Looper.getMainLooper())

    val mapContainer: FrameLayout
        get() = binding.flMapContainer

    private var adapter: AddressSearchAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressSearchBinding.inflate(layoutInflater)
        // If the content view could not be set, the rest of setup is skipped, since everything
        // after it reaches into the binding's views.
        if (!setContentViewSafely(binding.root)) return

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.title = viewModel.getTitle(this)
        binding.toolbar.setNavigationOnClickListener { finish() }

        mapView = MapView(this).also { binding.flMapContainer.addView(it) }
        // When the map stops moving, the address under its centre is searched (the state lists it).
        mapView?.setMapEventListener(object : MapEventListener() {
            override fun onMapStable() {
                // Looks up the address at the map's focus position; nothing happens if the map
                // view is gone.
                mapView?.let { viewModel.getMapAddresses(it.focusPos, true, null, null, 0L, this@AddressSearchActivity) }
            }
        })

        // Built with the index of the route point being edited, the same index returned under
        // "point".
        val listAdapter = AddressSearchAdapter(viewModel.getPointIndex(), false, object : AddressSearchAdapter.AddressSearchListener {
            override fun onAddressSelected(response: RoutePoint?, fromList: Boolean) {
                if (response == null) {
                    // The map row: the list makes room for choosing on the map.
                    hideAddressesList()
                    setViewGroupVisibility(true, mapContainer)
                } else {
                    returnAddress(response)
                }
            }

            override fun onPointSelected(point: DriverAddress) {
                // An address-less service point is returned under "service_point" with the same
                // point index, and no "address" extra is set.
                setResult(Activity.RESULT_OK, Intent().putExtra("service_point", point).putExtra("point", viewModel.getPointIndex()))
                finish()
            }
        })
        adapter = listAdapter
        binding.rvAddresses.layoutManager = LinearLayoutManager(this)
        binding.rvAddresses.adapter = listAdapter
        // The screen starts with the list alone; the map appears only through the map row.
        setViewGroupVisibility(false, mapContainer)

        // Each state replaces all rows and passes the typed text along with them. A moved map
        // point brings the list back into view, and the ring is stopped on every state.
        viewModel.observeState().observe(this) { state ->
            val items = state.results.map { address -> toListItem(address) }
            listAdapter.updateItems(items, state.inputText.orEmpty())
            if (state.pointMoved != null) setViewGroupVisibility(true, binding.rvAddresses)
            binding.panel.stopRingAnimation()
        }
        viewModel.observeErrors().observe(this) { handleAddressesError(it) }

        // Filled in before the watcher is added, so the previous address text does not start a
        // search.
        viewModel.getPreviousAddress()?.let { binding.etSearch.setText(it.getTitle()) }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                search(s?.toString())
            }
        })
    }

    override fun onDestroy() {
        // Cleared before destruction so nothing posted to this handler runs afterwards.
        mapHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun search(query: String?) {
        // Empty or blank text cancels any pending search and clears the rows instead of searching.
        if (query.isNullOrBlank()) {
            viewModel.cancelSearch()
            adapter?.updateItems(emptyList(), "")
            return
        }
        binding.panel.setRingAnimation()
        // The ring runs until a state or an error arrives; the view model is given its own text
        // search delay.
        viewModel.getTextAddresses(query, true, false, false, viewModel.getTextSearchDelay(this))
    }

    private fun toListItem(address: Address): AddressListItem {
        // Any exception while measuring from the last location leaves the row's distance at 0;
        // toInt drops the fraction.
        val distance = runCatching {
            GeoUtils.distance(locationCenter.getLastLocation(), address.location).toInt()
        }.getOrDefault(0)
        return AddressListItem(
            title = address.getTitle().orEmpty(),
            subtitle = address.getSubtitle().orEmpty(),
            distance = distance,
            color = 0,
            routePoint = address
        )
    }

    private fun returnAddress(point: RoutePoint) {
        viewModel.trackAddressSelected(point)
        // Opened after the login, the search leads on to the main screen, with the chosen place in the order.
        if (viewModel.isNavigateToMain()) {
            orderController.setPoint(viewModel.getPointIndex(), point, true)
            startActivity(Intent(this, MainActivityV2::class.java))
        }
        val data = Intent()
            .putExtra("address", point)
            .putExtra("point", viewModel.getPointIndex())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun hideAddressesList() {
        binding.rvAddresses.visibility = View.GONE
    }

    fun hideTopPanel() {
        binding.etSearch.visibility = View.GONE
    }

    fun hideBottomPanel() {
        binding.panel.visibility = View.GONE
    }

    fun setViewGroupVisibility(visible: Boolean, view: View) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Puts the map's focus on the last known location. */
    fun centerOnLocation(animate: Boolean, zoomIn: Boolean) {
        // Without a last location or a map view there is nothing to centre on, so the call does
        // nothing.
        val location = locationCenter.getLastLocation() ?: return
        val map = mapView ?: return
        map.setFocusPos(GeoUtils.toMapPos(location), if (animate) 0.3f else 0f)
        // A saved zoom of 0 or less falls back to 16: a stored 0 gives 16, while 14.5 stays 14.5.
        // The same 0.3 or 0 duration applies as for the focus.
        if (zoomIn) map.setZoom(viewModel.getMapZoom().takeIf { it > 0f } ?: DEFAULT_ZOOM, if (animate) 0.3f else 0f)
    }

    fun showSnack(text: String) {
        Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()
    }

    fun handleAddressesError(error: Throwable) {
        binding.panel.stopRingAnimation()
        showSnack(error.message ?: getString(R.string.ConnectionErrorMsg))
    }

    private companion object {
        const val DEFAULT_ZOOM = 16f
    }
}
