/*
 * Bottom sheet for editing debug location settings: a latitude and longitude pair, an enabled
 * switch, a location delay and two further switches. newInstance packs the starting values into
 * the arguments, onViewCreated copies them into the views, and the save button parses the fields
 * back and hands them to the listener together with the sheet. Coordinates can also be picked
 * through AddressSearchActivity, started by a result launcher that is registered in onAttach and
 * unregistered in onDetach; a returned RoutePoint overwrites both coordinate fields. While the
 * enabled switch is off, the coordinate inputs and the search button are disabled and dimmed.
 */
package com.priravik.priravik.feature.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.model.RoutePoint
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import app.databinding.LocationSettingsBinding

internal class LocationSettingsSheet : DebugBottomSheetBase() {
    /**
     * onSave gets null for each numeric field whose text does not parse.
     */
    interface LocationSettingsListener {
        fun onCancel(dialog: BottomSheetDialogFragment)
        fun onSave(dialog: BottomSheetDialogFragment, latitude: Double?, longitude: Double?, active: Boolean,
                   locationDelay: Long?, disableLocationCaching: Boolean?, skipLocationAvailabilityCheck: Boolean?)
    }

    /**
     * Held only in memory and not in the arguments, so a sheet the system recreates has no
     * listener, and cancel and save then do nothing.
     */
    var listener: LocationSettingsListener? = null
    /**
     * Null until onAttach, and the search button does nothing while it is null.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Assigned in onCreateView; any earlier access throws.
     */
    private lateinit var binding: LocationSettingsBinding

    /**
     * Only the coordinate inputs and the search button follow the switch; the delay input and the
     * other two switches stay editable.
     */
    private fun setFieldsEnabled(enabled: Boolean) {
        binding.latitudeInput.isEnabled = enabled
        binding.longitudeInput.isEnabled = enabled
        binding.searchButton.isEnabled = enabled
        val alpha = if (enabled) 1.0f else 0.6f
        binding.latitudeInput.alpha = alpha
        binding.longitudeInput.alpha = alpha
        binding.searchButton.alpha = alpha
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered during attach because the Activity Result API requires registration before
        // the fragment is started.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled result, a missing "address" extra, or a RoutePoint lacking either
                // coordinate leaves both fields unchanged.
                val data: RoutePoint? = result.data?.getParcelableExtra("address")
                if (data != null) {
                    val lat = data.latitude
                    val lon = data.longitude

                    if (lat != null && lon != null) {
                        binding.latitudeInput.setText(lat.toString())
                        binding.longitudeInput.setText(lon.toString())
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle must run before the dialog is created, which is why it is called here and not
        // in onViewCreated.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LocationSettingsBinding.inflate(inflater, null, false)

        return binding.root
    }

    override fun onDetach() {
        // The field is not cleared, so attaching again registers a fresh launcher in onAttach.
        resultLauncher?.unregister()

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.run {
            // -1.0 marks a missing key, so a stored coordinate of exactly -1.0 also shows as an
            // empty field.
            binding.latitudeInput.setText(getDouble(EXTRA_LATITUDE, -1.0).takeIf { it != -1.0 }?.toString())
            binding.longitudeInput.setText(getDouble(EXTRA_LONGITUDE, -1.0).takeIf { it != -1.0 }?.toString())
            binding.enabledSwitch.isChecked = getBoolean(EXTRA_ACTIVE, false)
            // In the same way, a delay of 0 shows as empty, and saving that empty field yields
            // null rather than 0.
            binding.locationDelayInput.setText(getLong(EXTRA_LOCATION_DELAY, 0L).takeIf{ it != 0L }?.toString())
            binding.cachedLocationDisabledSwitch.isChecked = getBoolean(EXTRA_CACHED_LOCATION_DISABLED, false)
            binding.skipLocationAvailabilitySwitch.isChecked = getBoolean(EXTRA_SKIP_LOCATION_AVAILABILITY_CHECK, false)

            // Called explicitly because the switch's change listener is attached only later and
            // does not fire for this initial value.
            setFieldsEnabled(binding.enabledSwitch.isChecked)
        }

        binding.searchButton.setOnClickListener {
            resultLauncher?.let { launcher ->
                val intent = Intent(requireContext(), AddressSearchActivity::class.java)
                // Prefill the search with the coordinates already entered
                if (!binding.latitudeInput.text.isNullOrEmpty() &&
                    !binding.longitudeInput.text.isNullOrEmpty()) {
                    runCatching {
                        intent.putExtra("extraPreviousAddress", RoutePoint().apply {
                            this.latitude = binding.latitudeInput.text.toString().toDoubleOrNull()
                            this.longitude = binding.longitudeInput.text.toString().toDoubleOrNull()
                        })
                    }
                }

                launcher.launch(intent)
            }
        }

        binding.enabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            setFieldsEnabled(isChecked)
        }

        binding.buttons.cancelButton.setOnClickListener {
            listener?.onCancel(this)
        }

        binding.buttons.saveButton.setOnClickListener {
            // Strict parsing: "12.5" gives 12.5, while "" or "12,5" throws and becomes null.
            val lat: Double? = runCatching { binding.latitudeInput.text.toString().toDouble() }.getOrNull()
            val lon: Double? = runCatching { binding.longitudeInput.text.toString().toDouble() }.getOrNull()
            val isActive = binding.enabledSwitch.isChecked
            val locationDelay: Long? = runCatching { binding.locationDelayInput.text.toString().toLong() }.getOrNull()
            val cachedLocationDisabled = binding.cachedLocationDisabledSwitch.isChecked
            val skipLocationAvailabilityCheck = binding.skipLocationAvailabilitySwitch.isChecked

            listener?.onSave(this, lat, lon, isActive, locationDelay, cachedLocationDisabled, skipLocationAvailabilityCheck)
        }
    }

    companion object Factory {
        private const val EXTRA_LATITUDE = "extraLatitude"
        private const val EXTRA_LONGITUDE = "extraLongitude"
        private const val EXTRA_ACTIVE = "extraActive"
        private const val EXTRA_LOCATION_DELAY = "extraLocationDelay"
        private const val EXTRA_CACHED_LOCATION_DISABLED = "extraCachedLocationDisabled"
        private const val EXTRA_SKIP_LOCATION_AVAILABILITY_CHECK = "extraSkipLocationAvailabilityCheck"

        fun newInstance(latitude: Double?, longitude: Double?, active: Boolean, locationDelay: Long?, cachedLocationDisabled: Boolean?,
                        skipLocationAvailabilityCheck: Boolean?, callback: LocationSettingsListener?) : LocationSettingsSheet {
            val fragment = LocationSettingsSheet()
            fragment.listener = callback

            val args = Bundle()
            // Null values are left out of the Bundle, so onViewCreated uses its defaults; for
            // example, newInstance(null, 30.0, …) shows an empty latitude and a longitude of
            // "30.0".
            latitude?.let { args.putDouble(EXTRA_LATITUDE, it) }
            longitude?.let { args.putDouble(EXTRA_LONGITUDE, it) }
            locationDelay?.let { args.putLong(EXTRA_LOCATION_DELAY, it) }
            cachedLocationDisabled?.let { args.putBoolean(EXTRA_CACHED_LOCATION_DISABLED, it) }
            skipLocationAvailabilityCheck?.let { args.putBoolean(EXTRA_SKIP_LOCATION_AVAILABILITY_CHECK, it) }
            // active is always stored, so the switch always reflects the caller's value.
            args.putBoolean(EXTRA_ACTIVE, active)
            fragment.arguments = args

            return fragment
        }
    }
}
