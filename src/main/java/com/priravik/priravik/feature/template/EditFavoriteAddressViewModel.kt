/*
 * Loads a favorite address template for creating or editing, exposes the screen's state through
 * LiveData, and keeps the user's edits in a mutable draft until they are saved or the favorite is
 * removed. load must run first: it fills every screen field and then sets the draft, and until
 * then the setters, save and removeFavorite find a null draft and do nothing. setAddress and
 * setComment re-emit the address selection, while setColor and setName only change the draft. save
 * checks the name and address, sends the template through the favorites interactor and reports
 * finish or an error.
 */
package com.priravik.priravik.feature.template

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.TemplateAnalytics
import ext.formatSuggestions
import app.interactor.FavoritesInteractor
import app.interactor.SessionRepository
import app.model.RoutePoint
import app.model.Template
import app.ui.routelist.RoutePointItem as AddressItem
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressSource
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import kotlinx.coroutines.launch
import braritix.BrariTixSource
import braritix.MeetPointsPanel
import livedata.SingleLiveEvent
import app.notification.UiUtils as Utils

class EditFavoriteAddressViewModel(
    private val authInteractor: SessionRepository,
    private val favoritesInteractor: FavoritesInteractor,
    private val favoritesAnalytics: TemplateAnalytics
) : BaseViewModel() {

    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress
    /**
     * Busy flag shared by save and removeFavorite, set true before the interactor call and false
     * after it.
     */
    private val _saveInProgress = SingleLiveEvent<Boolean>()
    val saveInProgress: LiveData<Boolean> = _saveInProgress
    private val _title = MutableLiveData<String>()
    val title: LiveData<String> = _title
    private val _editMode = MutableLiveData<Boolean>()
    val editMode: LiveData<Boolean> = _editMode
    private val _name = MutableLiveData<String?>()
    val nameValue: LiveData<String?> = _name
    /**
     * First is the suggestion list. Second holds formatted suggestions when creating, but the
     * template's marker color when editing.
     */
    private val _suggestions = MutableLiveData<Pair<List<String>, String?>>()
    val suggestions: LiveData<Pair<List<String>, String?>> = _suggestions
    /**
     * Pairs the account location's placeId with the draft's first route point, and is re-sent
     * after each address or comment change.
     */
    private val _addressSelection = MutableLiveData<Pair<Int?, RoutePoint?>>()
    val addressSelection: LiveData<Pair<Int?, RoutePoint?>> = _addressSelection
    private val _buttonText = MutableLiveData<String>()
    val buttonText: LiveData<String> = _buttonText
    private val _finish = SingleLiveEvent<Unit>()
    val finish: LiveData<Unit> = _finish
    private val _error = SingleLiveEvent<String>()
    val error: LiveData<String> = _error
    private val _remove = SingleLiveEvent<SuccessMessageResponse>()
    val removeResult: LiveData<SuccessMessageResponse> = _remove

    /**
     * Null until load's coroutine finishes. After that it is either the fetched favorite itself,
     * so edits change that object, or a new Template.
     */
    private var draft: Template? = null

    fun load(context: Context, id: Long?) {
        // Set before the coroutine starts, so progress shows at once and is cleared only at the
        // end of load.
        _progress.value = true
        launch {
            // An id whose favorite is not found falls into the create branch, just as a null id
            // does.
            val item = if (id != null) favoritesInteractor.getFavorite(id) else null
            if (item == null) {
                // On the main thread values are set directly, otherwise they are posted
                context.getString(R.string.add_address).let { title ->
                    if (Utils.isMainThread()) _title.value = title else _title.postValue(title)
                }
                if (Utils.isMainThread()) _editMode.value = false else _editMode.postValue(false)
                // A null result from getSuggestions becomes an empty list, so the pair is still
                // sent.
                favoritesInteractor.getSuggestions()?.toList().orEmpty().let { suggestions ->
                    val pair = Pair(suggestions, suggestions.formatSuggestions())
                    if (Utils.isMainThread()) _suggestions.value = pair else _suggestions.postValue(pair)
                }
                Pair(authInteractor.getAccount().location?.placeId, null).let { pair ->
                    if (Utils.isMainThread()) _addressSelection.value = pair else _addressSelection.postValue(pair)
                }
                context.getString(R.string.AddToFavorites).let { text ->
                    if (Utils.isMainThread()) _buttonText.value = text else _buttonText.postValue(text)
                }
            } else {
                context.getString(R.string.edit_address).let { text ->
                    if (Utils.isMainThread()) _title.value = text else _title.postValue(text)
                }
                if (Utils.isMainThread()) _editMode.value = true else _editMode.postValue(true)
                if (Utils.isMainThread()) _name.value = item.name else _name.postValue(item.name)

                favoritesInteractor.getSuggestions()?.toList().orEmpty().let { suggestions ->
                    val pair = Pair(suggestions, item.markerColor)
                    if (Utils.isMainThread()) _suggestions.value = pair else _suggestions.postValue(pair)
                }
                Pair(
                    authInteractor.getAccount().location?.placeId,
                    item.route.firstOrNull()
                ).let { pair ->
                    if (Utils.isMainThread()) _addressSelection.value = pair else _addressSelection.postValue(pair)
                }

                context.getString(R.string.Save).let { text ->
                    if (Utils.isMainThread()) _buttonText.value = text else _buttonText.postValue(text)
                }
            }

            // Assigned only after all screen values are sent, so edits made before this point are
            // lost.
            draft = item ?: Template()
            if (Utils.isMainThread()) _progress.value = false else _progress.postValue(false)
        }
    }

    /**
     * Builds the address search arguments with the draft's first route point preselected and its
     * whole route passed along. With no draft, both are empty.
     */
    suspend fun buildAddressSearchArgs(context: Context?): Bundle {
        return AddressSource.createBundle(
            context, AddressSource.Source.TripAddressSource(0L),
            0,
            draft?.route?.firstOrNull()?.let { AddressItem(null, it) },
            draft?.route?.toList().orEmpty(),
            emptyList(),
            "hide_near_drivers",
            context?.getString(R.string.Address)
        )
    }

    suspend fun createBrariTixSheet(
        defaultMeetHint: String,
        callback: MeetPointsPanel.BrariTixSelectionListener
    ): MeetPointsPanel {
        // Only the first route point is shown in the panel. If there is no draft or the route is
        // empty, null is passed.
        val routePoint = draft?.route?.firstOrNull()
        return MeetPointsPanel.create(
            callback,
            BrariTixSource.Default,
            0,
            routePoint,
            defaultMeetHint,
            false,
            true,
            null,
            null,
            false,
            false
        )
    }

    /**
     * Replaces the whole route with at most one point: a route [A, B] becomes [C] after
     * setAddress(C), and [] after setAddress(null).
     */
    suspend fun setAddress(address: RoutePoint?) {
        draft?.apply {
            route = ArrayList<RoutePoint?>().apply {
                address?.let { add(it) }
            }
        }
        Pair(
            authInteractor.getAccount().location?.placeId,
            draft?.route?.firstOrNull()
        ).let { pair ->
            if (Utils.isMainThread()) _addressSelection.value = pair else _addressSelection.postValue(pair)
        }
    }

    suspend fun setComment(comment: String?) {
        // Changes the first route point in place. With an empty route nothing changes, but the
        // selection is still re-sent.
        draft?.route?.firstOrNull()?.setComment(comment)
        Pair(
            authInteractor.getAccount().location?.placeId,
            draft?.route?.firstOrNull()
        ).let { pair ->
            if (Utils.isMainThread()) _addressSelection.value = pair else _addressSelection.postValue(pair)
        }
    }

    suspend fun setColor(color: String?) {
        // Only the draft changes. The suggestions LiveData keeps its old second value.
        draft?.markerColor = color
    }

    suspend fun setName(name: String?) {
        // Only the draft changes. nameValue is not updated.
        draft?.name = name
    }

    suspend fun save(context: Context) {
        // An empty or null name is first derived with buildName. If it is still empty, the name
        // error below is shown.
        if (draft?.name.isNullOrEmpty()) {
            draft?.buildName()
        }
        if (draft?.name.isNullOrEmpty()) {
            context.getString(R.string.specify_favorite_name).let { text ->
                if (Utils.isMainThread()) _error.value = text else _error.postValue(text)
            }
            return
        }
        // Only whether a first route point exists is checked here.
        var addr = draft?.route?.firstOrNull()
        if (addr == null) {
            context.getString(R.string.specify_favorite_address).let { text ->
                if (Utils.isMainThread()) _error.value = text else _error.postValue(text)
            }
            return
        }
        // If getExtras returns null, save stops silently: no error is shown and saveInProgress is
        // never set.
        val template = draft?.getExtras() ?: return
        if (Utils.isMainThread()) _saveInProgress.value = true else _saveInProgress.postValue(true)
        val result = favoritesInteractor.saveFavorite(template)
        if (result?.success == true) {
            favoritesAnalytics.onAddTemplateReady()
            // Once the save has succeeded, a failure while refreshing the list is ignored and the
            // save still counts as done.
            try {
                favoritesInteractor.fetchFavorites(true)
            } catch (ignored: Throwable) {
            }
        }
        // Progress is reset whatever saveFavorite returned. Finish is sent only on success, else the
        // server's message or a network error is shown.
        if (Utils.isMainThread()) _saveInProgress.value = false else _saveInProgress.postValue(false)
        if (result?.success == true) {
            if (Utils.isMainThread()) _finish.value = Unit else _finish.postValue(Unit)
        } else {
            (result?.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.NetworkProblemsError)).let { text ->
                if (Utils.isMainThread()) _error.value = text else _error.postValue(text)
            }
        }
    }

    suspend fun removeFavorite() {
        // Without a draft id, nothing is sent and no event is emitted, so a new favorite cannot be
        // removed.
        val id = draft?.id?.toLong() ?: return
        if (Utils.isMainThread()) _saveInProgress.value = true else _saveInProgress.postValue(true)
        favoritesInteractor.removeFavorites(listOf(id)).also {
            // The removal result is always posted, even on the main thread, so it reaches
            // observers after the busy flag set below.
            _remove.postValue(it)
        }
        if (Utils.isMainThread()) _saveInProgress.value = false else _saveInProgress.postValue(false)
    }
}
