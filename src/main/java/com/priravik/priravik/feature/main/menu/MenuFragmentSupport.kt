package com.priravik.priravik.feature.main.menu

import android.net.Uri
import android.view.View
import androidx.lifecycle.LiveData
import app.analytics.KasproAnalytics
import app.analytics.MenuEventListener
import app.model.PromoBanner
import com.priravik.base.R
import com.priravik.priravik.utils.applinks.DeeplinkViewModel

internal fun MenuEventListener.onPromoClick(type: String) = onBannerClick(type)

/** The menu tracker has no event for a promo card being shown, so nothing is sent. */
@Suppress("UNUSED_PARAMETER")
internal fun MenuEventListener.onPromoShown(type: String) {}

internal fun MenuEventListener.onPaymentLinkClick() = onMenuItemClick(R.id.cl_payment_link)

/** [status] is the wallet's state (a KasproStatus) or the banner's kind. */
internal fun KasproAnalytics.onWalletShown(status: Any?, isActivated: Boolean) = trackPromotionMenu(status?.toString(), isActivated)

// The wallet card's four actions are numbered in the order the card offers them.
internal fun KasproAnalytics.onTopUpClick() = trackMenuActionZero()

internal fun KasproAnalytics.onRefreshClick() = trackMenuActionOne()

internal fun KasproAnalytics.onActivateClick() = trackMenuActionTwo()

internal fun KasproAnalytics.onInfoClick() = trackMenuActionThree()

internal val DeeplinkViewModel.deeplink: LiveData<Uri?> get() = uri

internal fun DeeplinkViewModel.consumeDeeplink() = clearUri()

/** The banner's text: its title. */
internal val PromoBanner.text: String? get() = title.text

/**
 * The action a menu row stands for, as the host, the view model and analytics know it (R.id.notifications,
 * R.id.non_cash, R.id.preferences, ...): the rows are bound as item_* views.
 */
internal val View.menuActionId: Int
    get() = when (id) {
        R.id.item_notifications -> R.id.notifications
        R.id.item_payments -> R.id.non_cash
        R.id.item_join -> R.id.shared_inter
        R.id.item_promocodes -> R.id.promocode
        R.id.item_preferences -> R.id.preferences
        R.id.item_share -> R.id.share
        R.id.item_about -> R.id.about
        R.id.item_feedback -> R.id.feedback
        else -> id
    }
