/*
 * Creates view models by passing the activity's intent extras, or an empty Bundle when there are
 * none, to the activity's own factory.
 */
package com.priravik.priravik.feature.address_search

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private val activity: AddressSearchActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val args = activity.intent?.extras ?: Bundle()
        return activity.viewModelFactory.create(args) as T
    }
}
