/*
 * Loads the waiting-panel settings once, at construction, by parsing a remote config string with
 * Gson into WaitingPanelValues. If parsing gives an object, its delay, duration and text are
 * published through waitTimeValues. Otherwise the close event is sent instead, so init sets
 * exactly one of the two.
 */
package com.priravik.priravik.feature.trip.wait_driver_offer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.priravik.priravik.feature.core.BaseViewModel
import livedata.SingleLiveEvent as LiveEvent
import com.google.gson.reflect.TypeToken as JsonTypeToken
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import settings.WaitingPanelValues

class WaitTimeNotificationPanelViewModel(
    getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase
) : BaseViewModel() {

    private val mutableCloseEvent = LiveEvent<Unit>()
    val closeEvent: LiveData<Unit> = mutableCloseEvent

    /**
     * Holds delay, duration and text, in that order, from the "ValuesForWaitingPanel" remote
     * config value (a JSON object).
     */
    private val mutableWaitTimeValues = MutableLiveData<Triple<Int, Int, String>>()
    val waitTimeValues: LiveData<Triple<Int, Int, String>> = mutableWaitTimeValues

    init {
        // A failed lookup becomes a null string. Gson then parses that to null, so the panel
        // closes.
        val json = runCatching { getStringFromRemoteConfigUseCase("ValuesForWaitingPanel") }.getOrNull()
        val gson = Gson()
        val values = runCatching {
            gson.fromJson<WaitingPanelValues?>(json, WaitTimeValuesTypeToken().type)
        }.getOrNull()

        values?.let {
            mutableWaitTimeValues.value = Triple(
                first = it.delay,
                second = it.duration,
                third = it.text
            )

        } ?: run {
            // Without valid panel values the panel is closed
            mutableCloseEvent.value = Unit
        }
    }

    /**
     * Type token subclass that lets Gson parse into the nullable WaitingPanelValues type.
     */
    private class WaitTimeValuesTypeToken : JsonTypeToken<WaitingPanelValues?>() {}

}
