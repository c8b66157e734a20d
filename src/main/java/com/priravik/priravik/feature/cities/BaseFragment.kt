package com.priravik.priravik.feature.cities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewbinding.ViewBinding
import app.databinding.CitiesBinding
import javax.inject.Inject

/** Base of the picker's list screen: its layout, its view model (made from the arguments) and the list. */
abstract class BaseFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: CitiesViewModel.Factory

    protected val viewModel: CitiesViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                viewModelFactory.create(arguments ?: Bundle()) as T
        }
    }

    private var binding: ViewBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CitiesBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : ViewBinding> getBinding(): T = binding as T

    /** A vertical list; rows are set up by the adapter the screen attaches. */
    protected fun setupList() {
        getBinding<CitiesBinding>().list.layoutManager = LinearLayoutManager(requireContext())
    }
}
