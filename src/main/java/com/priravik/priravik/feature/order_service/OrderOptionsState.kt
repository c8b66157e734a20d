package com.priravik.priravik.feature.order_service

import app.model.Option
import app.model.Order2
import com.priravik.priravik.feature.phones.PhoneFormatter

/** The options block of the service order form: the options shown, the extra inputs and the order. */
class OrderOptionsState(val options: List<Option>, val extras: Extras?, val order: Order2) {

    class Extras(
        val optionsAllowed: Boolean,
        val otherPhoneEnabled: Boolean,
        val phoneFormatter: PhoneFormatter,
        val comment: String?,
        val otherPhone: String?
    )
}

/** Splits the order's options by where the server wants them shown (Option.showingPlace). */
object OptionsFilter {
    private const val ADDITIONAL_SCREEN = "additional_screen"

    fun filterMain(options: List<Option>?): List<Option> =
        options.orEmpty().filter { it.showingPlace != ADDITIONAL_SCREEN }

    fun filterAdditional(options: List<Option>?): List<Option> =
        options.orEmpty().filter { it.showingPlace == ADDITIONAL_SCREEN }
}
