package com.priravik.priravik.feature.route

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.routepoint.FromRoutePointContent
import app.routepoint.ToRoutePointContent
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.route.RouteEditDialog.RouteEditDialogCallbacks
import delivery.options.DeliveryOptionsPanel
import address.AddressPoint
import braritix.MeetPointsPanel
import braritix.MeetPointsPanel.BrariTixSelectionListener
import app.ui.routelist.RoutePointItem

/**
 * Contract for route editing: LiveData getters expose screen state, and suspend functions perform
 * the edits and lookups.
 */
abstract class RouteEditViewModel : BaseViewModel() {
    abstract fun isSearchVisible(): LiveData<Boolean>
    abstract fun getMapState(): LiveData<FromRoutePointContent>
    abstract fun getPlaceSuggestions(): LiveData<ToRoutePointContent>
    abstract fun getPointCount(): LiveData<Int>
    abstract fun getErrorMessage(): LiveData<Pair<CharSequence, CharSequence>>
    abstract fun getRouteSummary(): LiveData<Pair<CharSequence, CharSequence>>

    abstract fun isPointsChanged(): LiveData<Boolean>
    abstract fun isAddEnabled(): LiveData<Boolean>
    abstract fun isRouteValid(): LiveData<Boolean>
    abstract fun isSaveEnabled(): LiveData<Boolean>

    abstract suspend fun canSaveRoute(): Boolean
    /**
     * `item` defaults to null, so a bundle can be asked for by position alone.
     */
    abstract suspend fun getSearchAddressDataBundle(
        context: Context?,
        position: Int,
        item: RoutePointItem? = null
    ): Bundle

    abstract suspend fun getCurrentAddress(context: Context?): String?
    abstract suspend fun getPointDetails(item: AddressPoint?): DeliveryOptionsPanel?
    abstract suspend fun getPointHint(point: Int?): CharSequence?

    abstract suspend fun requestBrariTix(
        routePointIndex: Int,
        addressText: String,
        callbacks: BrariTixSelectionListener
    ): MeetPointsPanel?

    abstract suspend fun movePoint(oldIndex: Int, newIndex: Int)
    abstract suspend fun removePoint(position: Int)
    abstract suspend fun updatePointText(position: Int, searchText: String?)
    abstract suspend fun setPointContact(sender: Boolean, name: String?, phone: String?)

    /**
     * The dialog keeps these callbacks only in a field, so they are not part of its saved
     * arguments.
     */
    abstract suspend fun buildRouteDialog(callbacks: RouteEditDialogCallbacks?): RouteEditDialog
}
