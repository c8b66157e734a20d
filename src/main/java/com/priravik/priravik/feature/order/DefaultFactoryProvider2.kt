/*
 * Chooses the ViewModel factory in expression form: the owner's default factory if it has one,
 * else the fragment's.
 */
package com.priravik.priravik.feature.order

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProvider2(private val fragment: Fragment, private val owner: Lazy<*>) : Function0<ViewModelProvider.Factory> {


    override fun invoke(): ViewModelProvider.Factory =
        owner.let {
            // Reading value forces the lazy owner if it is not yet initialised.
            val obj = it.value
            if (obj is HasDefaultViewModelProviderFactory) obj.defaultViewModelProviderFactory
            else null
        } ?: fragment.defaultViewModelProviderFactory


}
