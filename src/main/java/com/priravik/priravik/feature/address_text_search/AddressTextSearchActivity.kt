/*
 * Shows the text address search screen and returns its result to the caller. The
 * AddressTextSearchViewModel is built by an injected factory from the launching intent's extras,
 * and the activity finishes as soon as the view model emits a result intent. Location updates
 * follow the lifecycle: they start in onStart and when location becomes enabled, and stop in
 * onStop. Back presses go first to the innermost visible fragment.
 */
package com.priravik.priravik.feature.address_text_search

import com.priravik.priravik.feature.core.BaseActivity
import android.app.Activity
import android.location.Location
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.priravik.priravik.feature.main.BackPressListener
import app.databinding.ActivityBinding
import geo.LocationController
import geo.LocationEvent
import geo.LocationListener
import javax.inject.Inject
import kotlinx.coroutines.launch
import logging.Logger
import res.FragmentIds
import tracking.AddressAnalytics

/**
 * Экран поиска адреса по тексту.
 * */
class AddressTextSearchActivity : BaseActivity(), LocationListener {

    private val logger = Logger.tag("AddressTextSearchActivity")

    /**
     * Created on first access, which happens in onStart or onLocationEnabled, not when the
     * activity is constructed.
     */
    private val locationController by lazy { LocationController(locationCenter) }

    @Inject
    lateinit var viewModelFactory: SearchViewModelFactory
    @Inject
    lateinit var analytics: AddressAnalytics
    private val viewModel by viewModels<AddressTextSearchViewModel> {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Missing extras fall back to an empty Bundle, so the factory always gets non-null
                // arguments.
                val args = intent?.extras ?: Bundle()
                return viewModelFactory.create(args) as T
            }
        }
    }

    private lateinit var binding: ActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        // If the content view cannot be set, all view setup and observation is skipped.
        if (!setContentViewSafely(binding.root)) return
        setupViews()
        setupObservers()
        // A non-null intent finishes with RESULT_OK and that intent, and null finishes with
        // RESULT_CANCELED. Every emission finishes the activity.
        viewModel.resultIntent().observe(this) { intent ->
            if (intent != null) {
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
        }
    }

    override fun onLocationEnabled() {
        super.onLocationEnabled()
        locationController.register(this)
        launch {
            locationController.startUpdates()
        }
    }

    override fun onStart() {
        super.onStart()
        locationController.register(this)
        launch {
            locationController.startUpdates()
        }
    }

    override fun onStop() {
        super.onStop()
        locationController.unregister(this)
        // Unregistering happens at once, but stopping updates runs in a launched coroutine and may
        // finish after onStop returns.
        launch {
            locationController.stopUpdates()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permission results go to analytics, tagged with this screen's logger tag, before the
        // base class handles them.
        analytics.onPermissionsResult(permissions, grantResults, logger.tag())
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // Only the last child fragment of the container's fragment is asked. If it is not a
        // BackPressListener, it gets no notice, and the default back handling below runs in every
        // case.
        val f = supportFragmentManager.findFragmentById(FragmentIds.fragmentContainer)
            ?.childFragmentManager?.fragments?.lastOrNull()
        (f as? BackPressListener)?.handleBackPress()
        super.onBackPressed()
    }

    override fun onLocationUpdated(location: Location?) {
        super.onLocationUpdated(location)
    }

    override fun handleEvent(event: LocationEvent, data: Any?) {
        super.handleEvent(event, data)
    }
}
