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
