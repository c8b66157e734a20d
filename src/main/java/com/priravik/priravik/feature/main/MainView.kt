/*
 * Declares the main screen operations that the presenter calls: update prompts, city display, trip
 * and menu badges, progress, and tab navigation.
 */
package com.priravik.priravik.feature.main

import android.net.Uri
import android.os.Bundle
import app.model.City
import com.priravik.priravik.feature.core.AttachableContext

interface MainView: AttachableContext {
    fun showUpdateAvailable()
    fun showUpdateError(t: Throwable?)
    fun showUpdateDownloaded()

    fun showCity(visible: Boolean, city: City)

    fun setActiveTripsCount(count: Int)
    fun updateMenuState(show: Boolean, count: Int)

    fun showMainScreen()
    fun hideMainScreen()
    fun showProgress()
    fun hideProgress()

    fun openCitiesActivity(autoChangeCity: Boolean = false)
    /**
     * The callback is optional; MainPresenterImpl calls openOrderTab without it.
     */
    fun openOrderTab(doAfterStarted: (() -> Unit)? = null)
    fun openPromoTab(uri: Uri? = null)
    fun openMenuTab(uri: Uri? = null)
    fun restoreState(bundle: Bundle?)
}
