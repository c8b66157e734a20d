/*
 * Declares the contract a route editing screen relies on: LiveData streams for search visibility,
 * map and suggestion content, point count, error and summary texts and button enabled states. It
 * also declares suspend operations for building search extras, looking up addresses and hints, and
 * moving, removing or editing points. Implementations supply all the abstract members. The few
 * concrete members only delegate to them, and buildRouteDialog ties the model to RouteEditDialog
 * through its callbacks.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.routepoint.FromRoutePointContent
import app.routepoint.ToRoutePointContent
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.route.RouteEditDialog.RouteEditDialogCallbacks
import delivery.options.DeliveryOptionsPanel
import meta.TariffRoutePoint
import braritix.MeetPointsPanel
import braritix.MeetPointsPanel.BrariTixSelectionListener
import app.ui.routelist.RoutePointItem

abstract class RouteEditViewModel : BaseViewModel() {
    abstract val isSearchVisible: LiveData<Boolean>
    abstract val mapState: LiveData<FromRoutePointContent>
    abstract val placeSuggestions: LiveData<ToRoutePointContent>
    abstract val pointCount: LiveData<Int>
    /**
     * Each Pair carries two texts that the observer receives together.
     */
    abstract val errorMessage: LiveData<Pair<CharSequence, CharSequence>>
    abstract val routeSummary: LiveData<Pair<CharSequence, CharSequence>>

    abstract val isPointsChanged: LiveData<Boolean>
    abstract val isAddEnabled: LiveData<Boolean>
    abstract val isFromFocused: LiveData<Boolean>
    abstract val isSaveEnabled: LiveData<Boolean>

    abstract suspend fun canSaveRoute(): Boolean
    /**
     * item defaults to null, so the concrete wrappers below pass only the context and position.
     */
    abstract suspend fun getSearchAddressDataBundle(
        context: Context?,
        position: Int,
        item: RoutePointItem? = null
    ): Bundle

    /** The address search screen's extras for the point at [index]. */
    suspend fun buildSearchExtras(context: Context?, index: Int): Bundle = getSearchAddressDataBundle(context, index)

    /**
     * Calls the same method with the same arguments as buildSearchExtras.
     */
    suspend fun buildAddressSearchExtras(context: Context?, index: Int): Bundle = getSearchAddressDataBundle(context, index)

    abstract suspend fun getCurrentAddress(context: Context?): CharSequence?
    abstract suspend fun getPointDetails(item: TariffRoutePoint?): DeliveryOptionsPanel?
    abstract suspend fun getPointHint(point: Int?): CharSequence?

    abstract suspend fun requestBrariTix(
        routePointIndex: Int,
        addressText: String,
        callbacks: BrariTixSelectionListener
    ): MeetPointsPanel?

    abstract suspend fun movePoint(oldIndex: Int, newIndex: Int)
    abstract suspend fun removePoint(position: Int)
    /**
     * Delegates unchanged to removePoint.
     */
    suspend fun removeRoutePoint(position: Int) = removePoint(position)
    abstract suspend fun updatePointText(position: Int, searchText: String?)
    abstract suspend fun setPointContact(sender: Boolean, name: String?, phone: String?)

    /**
     * Receives the callbacks the dialog will report taps, moves, removals and add requests to.
     */
    abstract suspend fun buildRouteDialog(callbacks: RouteEditDialogCallbacks?): RouteEditDialog
}

/** The point count, for callers that ask for it by its getter name. */
fun RouteEditViewModel.getPointCount(): LiveData<Int> = pointCount
