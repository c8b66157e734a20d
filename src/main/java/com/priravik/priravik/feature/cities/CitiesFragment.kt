/*
 * Shows a searchable list built by CitiesAdapter and hands the user's pick to the host activity.
 * Each search-field edit goes to the view model, whose cities LiveData feeds the adapter. The
 * adapter's selection callbacks go back into the view model, and its countryInfoLive and
 * selectedCityIdLive results are passed to CitiesActivity when that is the host. The
 * SHOW_COUNTRY_CODE flag stored by create is read only when the adapter is first built.
 */
package com.priravik.priravik.feature.cities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.model.Country2
import app.model.CountryInfo
import adapters.CitiesAdapter
import com.priravik.base.R
import app.databinding.CitiesBinding
import app.databinding.CitiesToolbarBinding
import app.model.City

class CitiesFragment : BaseFragment() {

    /**
     * Built lazily, so arguments are already set when the flag is read; a missing flag means
     * false. The adapter starts empty, and every selection callback only forwards to the view
     * model.
     */
    private val adapter: CitiesAdapter by lazy {
        CitiesAdapter(
            emptyList(),
            arguments?.getBoolean("SHOW_COUNTRY_CODE") ?: false,
            object : CitiesAdapter.CountrySelectListener {
                override fun onCountrySelected(country: Country2) =
                    viewModel.selectCountry(country)

                override fun onCountryInfoSelected(countryInfo: CountryInfo) =
                    viewModel.selectCountryInfo(countryInfo)

                override fun onCitySelected(city: City) = viewModel.selectCity(city)
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = getBinding<CitiesBinding>()
        super.onViewCreated(view, savedInstanceState)
        binding.toolbarLayout.toolbar.setTitle(R.string.select_country)
        binding.toolbarLayout.searchBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Nothing removed and nothing added: the search is reset
                if (count == 0 && after == 0) {
                    viewModel.resetSearch()
                }
            }

            // Every edit calls onSearchTextChanged with the raw sequence first, then
            // afterTextChanged calls search with the final text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.onSearchTextChanged(s)
            }

            override fun afterTextChanged(s: Editable?) {
                viewModel.search(s.toString())
            }
        })
        setupList()
        viewModel.cities.observe(viewLifecycleOwner) {
            // The adapter is attached on the first result only
            if (binding.list.adapter == null) {
                binding.list.setForceShow(false)
                binding.list.adapter = adapter
            }
            // Each emission is a pair whose two parts are passed to submitCities as they are.
            adapter.submitCities(it.first, it.second)
        }
        // A null country info is ignored, and nothing happens if the host is not CitiesActivity.
        viewModel.countryInfoLive.observe(viewLifecycleOwner) { countryInfo ->
            countryInfo?.let { (activity as? CitiesActivity)?.onCountryInfoPicked(it) }
        }
        // Unlike country info, the city id is passed on even when it is null.
        viewModel.selectedCityIdLive.observe(viewLifecycleOwner) { cityId ->
            (activity as? CitiesActivity)?.onCityPicked(cityId)
        }
    }

    companion object {

        /**
         * The flag is kept in arguments rather than a field, so it survives when the fragment is
         * recreated from its arguments.
         */
        fun create(showCountryCode: Boolean): CitiesFragment =
            CitiesFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("SHOW_COUNTRY_CODE", showCountryCode)
                }
            }
    }
}
