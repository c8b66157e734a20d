package createorderflow

import android.content.Context
import android.widget.Toast
import com.priravik.priravik.feature.order.CreateOrderFlow
import orderflow.OrderParams
import orderflow.RentParams
import orderflow.orderButtonTitle

/** What the order form knows when it sends an order: the session and the order button's texts. */
class OrderFlowSettings(val authorized: Boolean, val order: OrderParams)

/** The title of the action the price details offer for this flow (the order button's title). */
fun CreateOrderFlow.parseCreateOrderFlowToPlace(context: Context, settings: OrderFlowSettings, rent: RentParams): String =
    orderButtonTitle(this, context, settings.order, rent).toString()

fun showToast(message: String, context: Context) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
