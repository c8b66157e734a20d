package com.priravik.priravik.feature.order

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.dialog.InputDialog
import app.interactor.OrderController
import app.model.CalculateDataset
import app.model.DeliveryInfo
import app.model.OrderState
import app.model.MarketPlaceMeta
import app.model.OrderTariffsDataset
import app.model.PriceDetailsItem
import app.model.Tariff
import app.model.TariffCategory
import com.priravik.priravik.ui.widgets.RoutePointView
import com.priravik.priravik.ui.widgets.ShimmerLayout

// The order panel reads the models under its own names; these map them onto the models' fields.

internal val CalculateDataset.duration: Int? get() = timeToArrival

internal val CalculateDataset.distance: Float? get() = orderDistance

internal val CalculateDataset.priceVisible: Boolean? get() = hasPrice

internal val CalculateDataset.priceInfo: List<PriceDetailsItem>? get() = priceDetails

/** All tariffs of all categories, in category order, for the new tariff strip. */
internal val OrderTariffsDataset.tariffs: List<Tariff>? get() = categories?.flatMap { it.tariffs.orEmpty() }

/** The chosen tariff: the first whose class id is among the chosen ids. */
internal val OrderTariffsDataset.selected: Tariff?
    get() = selectedCategory?.tariffs?.firstOrNull { selectedTariffsIds?.contains(it.classId) == true }
        ?: tariffs?.firstOrNull { selectedTariffsIds?.contains(it.classId) == true }

/** The chosen category, whose name titles the tariff button. */
internal val OrderTariffsDataset.option: TariffCategory? get() = selectedCategory

internal val TariffCategory.title: String? get() = name

internal val TariffCategory.tariff: Tariff? get() = firstTariff

/** A category whose tariff is sold on the marketplace opens the marketplace page instead of being chosen. */
internal val TariffCategory.marketplaceTariff: Tariff? get() = tariffs?.firstOrNull { !it.marketPlaceMeta?.url.isNullOrEmpty() }

internal val TariffCategory.icon: String? get() = code

internal val Tariff.id: Int get() = classId

internal val Tariff.link: MarketPlaceMeta? get() = marketPlaceMeta

internal val Tariff.iconRes: Int get() = getIconResId()

internal fun TariffCategory.Companion.getIconResource(context: android.content.Context?, code: String?): Int =
    getCategoryIcon(context, code)

internal fun RoutePointView.openAddressSelection() = performButtonClick()

/** Shows [count] placeholder items in [container], [wideCount] on a wide screen. */
internal fun ShimmerLayout.addItems(count: Int, wideCount: Int, container: ViewGroup) =
    setupItems(if (resources.configuration.screenWidthDp >= 600) wideCount else count, container = container)

/** Delivery info counts once any of its fields is filled. */
internal fun DeliveryInfo.isNotEmpty(): Boolean =
    listOf(fio, phone, orderFIO, orderPhone, orderInfo, cityName, street, house, flat).any { !it.isNullOrEmpty() }

/** Once the server has the order, the draft is emptied so the next order starts fresh. */
internal fun OrderController.onOrderCreated(state: OrderState.ActiveState) = clearOrder()

internal fun InputDialog.showSheet(manager: FragmentManager, tag: String?) = show(manager, tag)
