package com.priravik.priravik.feature.order_service

import app.model.TariffCategory
import com.priravik.priravik.feature.order.OrderTariffsViewModel
import com.priravik.priravik.feature.route.OrderRoutePointsViewModel
import tariffs.TariffsPanel

// The service screen's names for what the shared order view models already offer.

/** The chosen meet point (BrariTix) is kept as the point's note. */
internal suspend fun OrderRoutePointsViewModel.setBrariTix(index: Int, brariTix: String?) = updatePointText(index, brariTix)

internal suspend fun OrderRoutePointsViewModel.setContact(sender: Boolean, name: String?, phone: String?) =
    setPointContact(sender, name, phone)

/**
 * The tariffs of a category to choose from, with the order's tariffs marked. [showAll] is what the
 * caller passes for a category opened from a deep link; the panel lists every tariff either way.
 */
internal fun OrderTariffsViewModel.createCategoryDialog(
    category: TariffCategory,
    showAll: Boolean,
    listener: TariffsPanel.Listener
): TariffsPanel? {
    if (category.tariffs.isNullOrEmpty()) return null
    return TariffsPanel.newInstance(category, categories.value?.selectedIds, listener)
}

internal fun androidx.appcompat.widget.Toolbar.setupNavigation(context: android.content.Context) {
    navigationIcon = androidx.core.content.ContextCompat.getDrawable(context, com.priravik.base.R.drawable.ic_back)
}

/**
 * A tariff served by several carriers opens the carrier choice. Otherwise it is selected at once
 * with its carrier and null is returned.
 */
internal suspend fun OrderTariffsViewModel.createTariffInfoDialog(
    tariff: app.model.Tariff?,
    onCarrier: (app.model.Carrier) -> Unit
): androidx.fragment.app.DialogFragment? {
    val carriers = tariff?.getCarriers().orEmpty()
    if (tariff != null && carriers.size > 1) {
        return com.priravik.priravik.feature.edittrip.CarrierChoiceDialog.newInstance(tariff.getName(), carriers, onCarrier)
    }
    selectTariffs(null, tariff?.let { listOf(it) }, carriers.firstOrNull())
    return null
}

/**
 * The order button's title for [flow], naming the chosen tariff when there is one. The first
 * point's name is not part of the title.
 */
internal fun formatOrderButtonText(
    flow: com.priravik.priravik.feature.order.CreateOrderFlow,
    context: android.content.Context,
    firstPointName: String?,
    tariffName: String?
): String {
    val title = context.getString(
        if (flow == com.priravik.priravik.feature.order.CreateOrderFlow.AGREEMENT_ON_MAIN) com.priravik.priravik.R.string.rent_car_agree_and_order
        else com.priravik.priravik.R.string.order_button
    )
    return if (tariffName.isNullOrBlank()) title else "$title $tariffName"
}
