/*
 * Sends analytics for the main menu, the bottom navigation tabs and the city choice dialog. The
 * tab events share two fields. logTabSwitch records the selected tab and re-enables tracking,
 * disableTabTracking suppresses logTabOpen, and logTabOpen reads the selected tab to report
 * whether the tapped tab was already active. City dialog buttons go through logCityButton and
 * logCityEvent, which drop any press whose listener id is not -10. Several events attach the
 * current order uid, which is fetched again on each call.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.RideInfoExtractor
import android.content.Context
import cache.MemoryCache
import debug.DebugManager
import app.model.City
import app.model.MenuItem2
import app.model.Template
import app.model.User
import app.notification.UiUtils
import app.trip.usecase.GetOrderUidUseCase
import com.priravik.base.R

/** Main menu and navigation tab analytics. */
class MainMenuAnalytics(
    private val analytics: AnalyticsSink,
    private val debugManager: DebugManager,
    private val memoryCache: MemoryCache,
    private val getOrderUidUseCase: GetOrderUidUseCase,
) : MainMenuCallbacks {

    // city dialog button types
    private val typeOk = 0
    private val typeNo = 1
    private val typeOther = 2

    // set by disableTabTracking; suppresses tab-open events until another tab is selected
    private var tabTrackingDisabled = false
    /**
     * Null until the first tab change is logged. logTabSwitch compares against it to skip repeats,
     * and logTabOpen uses it to build is_active.
     */
    private var selectedTabId: Int? = null

    override fun logLogin(screen: String) {
        analytics.trackEventWithParams("bLogin", EventParams.withParam(LinkedHashMap(), "source", screen))
    }

    override fun logTabSwitch(itemId: Int) {
        // failures while collecting the event data are ignored
        try {
            // Only a change of tab is recorded; switching to the tab already stored logs nothing
            // and leaves the state unchanged.
            if (selectedTabId == null || itemId != selectedTabId) {
                if (itemId == R.id.navigation_order_service
                    || itemId == R.id.navigation_order_new
                ) {
                    analytics.trackEventParam("pOrderTabOpen", "uid", getOrderUidUseCase())
                } else if (itemId == R.id.navigation_trips) {
                    // The trip count comes from the "Trips" cache entry; if that entry is missing
                    // or is not a List, null is handed to bucketCount.
                    analytics.trackEventParam(
                        "pOrderHistoryTabOpen", "q",
                        RideInfoExtractor.bucketCount(
                            memoryCache.get("Trips") as? List<*>
                        )
                    )
                } else if (itemId == R.id.navigation_favorites) {
                    // Templates from the "Favorites" entry are counted twice with opposite
                    // predicates: qt counts items whose type is not 2 and qa counts those whose
                    // type is 2, so each item lands in exactly one of them.
                    analytics.trackEventWithParams("pOrderTemplatesTabOpen", EventParams.withParams(LinkedHashMap(),
                        "qt" to
                        RideInfoExtractor.bucketCount(
                            memoryCache.get("Favorites") as? List<Template>
                        ) { it?.type != 2 },
                        "qa" to
                        RideInfoExtractor.bucketCount(
                            memoryCache.get("Favorites") as? List<Template>
                        ) { it?.type == 2 },
                        "uid" to getOrderUidUseCase()))
                } else if (itemId == R.id.navigation_menu) {
                    analytics.trackEvent("pMenuTabOpen")
                }
                // Reached only after the event was sent without throwing. If collecting the data
                // throws, the tab is not stored and the next call for it is tried again.
                this.tabTrackingDisabled = false
                this.selectedTabId = itemId
            }
        } catch (_: Throwable) {
        }
    }

    override fun disableTabTracking(itemId: Int) {
        tabTrackingDisabled = true
    }

    /**
     * Returns early while tracking is disabled. Tab ids other than the four known ones log
     * nothing.
     */
    override fun logTabOpen(itemId: Int) {
        if (tabTrackingDisabled) {
            return
        }
        // is_active is "1" only when the tapped tab equals the stored selection, for example when
        // the current tab is tapped again, and it is "0" before any switch. The value therefore
        // depends on whether logTabSwitch has already run for this tap.
        val isActive: String =
            if (selectedTabId != null && itemId == selectedTabId)
                "1"
            else
                "0"
        val arrayMap = mapOf("is_active" to isActive, "uid" to getOrderUidUseCase())
        if (itemId == R.id.navigation_order_service || itemId == R.id.navigation_order_new) {
            analytics.trackEventWithParams("bOrderTabOpen", arrayMap)
        } else if (itemId == R.id.navigation_trips) {
            analytics.trackEventWithParams("bOrderHistoryTabOpen", arrayMap)
        } else if (itemId == R.id.navigation_favorites) {
            analytics.trackEventWithParams("bOrderTemplatesTabOpen", arrayMap)
        } else if (itemId == R.id.navigation_menu) {
            analytics.trackEventWithParams("bMenuTabOpen", arrayMap)
        }
    }

    override fun logMainBack() {
        analytics.trackEvent("bMainBack")
    }

    override fun logProfileOpen() {
        analytics.trackEvent("bProfileOpen")
    }

    override fun logMenuItemClick(itemId: Int) {
        if (itemId == R.id.preferences) {
            analytics.trackEvent("bConf")
        } else if (itemId == R.id.about) {
            analytics.trackEvent("bInfoApp")
        } else if (itemId == R.id.feedback) {
            analytics.trackEvent("bSupport")
        } else if (itemId == R.id.notifications) {
            analytics.trackEvent("bNotifications")
        } else if (itemId == R.id.non_cash) {
            analytics.trackEvent("bNonCash")
        } else if (itemId == R.id.promocode) {
            analytics.trackEvent("bPromoCode")
        } else if (itemId == R.id.share) {
            analytics.trackEvent("bShareApp")
        } else if (itemId == R.id.exit) {
            analytics.trackEvent("bExit")
        }
    }

    override fun logCloseOk() {
        analytics.trackEventParam("wCloseOk", "uid", getOrderUidUseCase())
    }

    override fun logClose() {
        analytics.trackEventParam("wClose", "uid", getOrderUidUseCase())
    }

    override fun logNoCity() {
        analytics.trackEvent("sNoCity")
    }

    override fun logMainScreenOpen() {
        analytics.trackEvent("pMainScreenOpen")
    }

    /** Logs a city dialog button press; only the listener id -10 is tracked. */
    private fun logCityButton(user: User?, suggestedCityId: Int?, typeButton: Int, listenerId: Int) {
        // Any typeButton other than typeOk or typeNo maps to bCityOther.
        val eventName: String? = if (listenerId == -10) {
            if (typeButton == typeOk)
                "bCityOk"
            else if (typeButton == typeNo)
                "bCityNo"
            else
                "bCityOther"
        } else {
            null
        }

        if (eventName != null) {
            logCityEvent(user, suggestedCityId, eventName)
        }
    }

    override fun logCityOk(user: User?, suggestedCityId: Int?, listenerId: Int) {
        logCityButton(user, suggestedCityId, typeOk, listenerId)
    }

    override fun logCityOther(user: User?, suggestedCityId: Int?, listenerId: Int) {
        logCityButton(user, suggestedCityId, typeOther, listenerId)
    }

    override fun logCityNo(user: User?, suggestedCityId: Int?, listenerId: Int) {
        logCityButton(user, suggestedCityId, typeNo, listenerId)
    }

    override fun logCityDismiss(user: User?, suggestedCityId: Int?, listenerId: Int) {
        // A dismissal from listener -10 is recorded as bCityNo, the same event the No button
        // sends.
        if (listenerId == -10) {
            logCityEvent(user, suggestedCityId, "bCityNo")
        }
    }

    /**
     * id_city is built with toString on a nullable chain, so a missing user or location sends the
     * text "null". A missing suggested city sends an empty string instead.
     */
    private fun logCityEvent(user: User?, suggestedCityId: Int?, event: String) {
        val params = LinkedHashMap<String, String>()
        analytics.trackEventWithParams(event, EventParams.withParams(params,
            "id_city" to user?.location?.id.toString(),
            "id_bcity" to (suggestedCityId?.toString() ?: "")))
    }

    /**
     * method tells whether the city came from selecting a point or from start; id_city follows the
     * same null rule as logCityEvent.
     */
    override fun logCitySelected(user: User?, city: City, fromPoint: Boolean) {
        val params = LinkedHashMap<String, String>()
        analytics.trackEventWithParams("wCity", EventParams.withParams(params,
            "id_wcity" to city.id.toString(),
            "id_city" to user?.location?.id.toString(),
            "method" to if (fromPoint) "select_point" else "start"))
    }

    /**
     * af carries the value of UiUtils.helpers.getAppsFlyerId for the given context, which may be
     * null.
     */
    override fun logBeDriver(context: Context?, item: MenuItem2) {
        val params = LinkedHashMap<String, String>()
        analytics.trackEventWithParams("bBeDriver", EventParams.withParams(params,
            "type" to item.type,
            "af" to UiUtils.helpers.getAppsFlyerId(context)))
    }
}
