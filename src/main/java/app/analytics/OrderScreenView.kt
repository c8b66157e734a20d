/*
 * Declares the order screen's contract. It has lifecycle and user-action callbacks such as close,
 * retry, refresh, tariff and list selection, text edits, and dialog confirm or cancel. It also has
 * display methods for the order, its check result, the calculation, price, route, points, count,
 * date and loading or progress state. Only clickJointTripsButton has a default argument, so
 * callers may omit its count.
 */
package app.analytics

import android.content.Context
import android.view.View
import app.model.DriverAddress
import app.model.Order2
import app.model.RoutePoint
import app.model.ScreenState
import app.model.TariffCategory
import com.priravik.priravik.struct.CalculateResponse
import java.util.Date

interface OrderScreenView {
    fun onClose()
    fun onRetry()
    fun clickJointTripsButton(count: Int? = null)
    fun onRefresh()
    fun onStart()
    fun onStop()
    fun onTariffSelected(tariffClassId: String)
    fun onItemSelected(index: Int)
    fun onItemRemoved(index: Int)
    fun onBackPressed()
    fun onTextChanged(text: String)
    fun onDismiss()
    fun onConfirm()
    fun onCancel()
    fun onError(reason: Int)
    fun showOrder(contentView: View?, order: Order2?, tariffs: List<TariffCategory>?)
    fun showOrderCheckResult(orderCheckResult: ScreenState?)
    fun showCalculation(calculateResponse: CalculateResponse?)
    fun showPrice(context: Context, price: String?, isVisible: Boolean)
    fun onReset()
    fun showCount(count: Int)
    fun setDate(date: Date?)
    fun showRoute(route: List<RoutePoint>, serviceRoutePoints: Map<Int, DriverAddress?>?, screenName: String)
    fun setLoading(value: Boolean)
    fun showProgress()
    fun hideProgress()
    fun showPoints(points: List<RoutePoint>, position: Int)
    fun highlightPosition(position: Int)
    fun onAddressChanged(position: Int, address: RoutePoint?)
}
