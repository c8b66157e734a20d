/*
 * Contract for the main screen's controller. It covers drawer, authorization and trip queries,
 * order creation, profile and pickup updates, and intent and deep-link handling. It also has
 * lifecycle hooks and in-app update checking, downloading and installing.
 */
package com.priravik.priravik.feature.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.model.DeliveryInfo
import app.model.OrderOption
import app.model.RoutePoint

interface MainScreenView {

    fun isDrawerOpen(): Boolean

    fun isAuthorized(): Boolean

    fun isTripActive(): Boolean

    fun hasPendingOrder(): Boolean

    fun startPaymentFlow(activity: Activity)

    fun onResumeScreen()

    fun showProfile()

    fun refreshProfile()

    fun setPickupPoint(point: RoutePoint?)

    fun handleAction(action: String, uri: Uri): Boolean

    /**
     * Defaults declared here apply to calls through this interface; Kotlin forbids overrides from
     * redeclaring them.
     */
    fun updateCity(suggest: Boolean = false)

    fun handleIntent(intent: Intent?)

    fun checkAppUpdate()

    fun startInAppUpdateChecking(activity: Activity, force: Boolean = false)

    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun hasActiveTrips(includePreliminary: Boolean): Boolean

    fun showTripHistory()

    fun hideProgress()

    fun refreshTrips()

    fun showTripDetails(tripId: Long)

    /**
     * Creating order
     */
    suspend fun createOrder(
        tripId: Long,
        repeat: Boolean,
        options: ArrayList<OrderOption>?,
        comment: String?,
        otherPhone: String?,
        deliveryInfo: DeliveryInfo?
    )

    fun showTutorial()

    fun handleDeepLink(deepLink: Uri?, intent: Intent?)

    /** Starts listening for trips and reports the active-trips count to the view. */
    fun initialize(view: MainView)

    fun onResume()

    fun onPause()

    fun onStop()

    fun changeCityFromPoint()

    fun changeCityFromDialog()

    fun updateMenuState()

    /**
     * completeUpdate installs the update downloaded here, so this runs first.
     */
    fun startInAppUpdateDownloading(activity: Activity)

    /** Installs the downloaded update (the app restarts). */
    fun completeUpdate()

}
