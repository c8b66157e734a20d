/*
 * Models the order screen's states as a sealed hierarchy, so a `when` over OrderState must cover
 * each case. Only ActiveState carries data, and it derives driver presence, status text and
 * polling delay from it.
 */
package app.model

import android.content.Context
import android.graphics.Bitmap
import android.text.SpannableString
import app.order.OrderStatus
import com.priravik.base.R

sealed class OrderState {
    object IdleState : OrderState()
    object LoadingState : OrderState()
    object ErrorState : OrderState()
    /** Fewer than two route points while the selection is restricted: navigation stays blocked. */
    object NotEnoughPointsState : OrderState()

    class NavigationState(val showNavigation: Boolean = true) : OrderState()

    class ActiveState(
        val order: Order2? = null,
        val trip: ObjectWithType? = null,
        val mascotImage: BitmapOrResource? = null
    ) : OrderState() {

        val hasDriverInfo: Boolean
            get() {
                // Only an OrderStatus trip can report a driver; a null trip or any other type
                // gives false.
                val status = trip as? OrderStatus ?: return false
                return status.isDriverSet || status.driver.isNullOrBlank().not()
            }

        fun buildStatusText(
            context: Context,
            getBitmapFromUrl: ((String?) -> Bitmap?)?
        ): SpannableString? = when {
            hasDriverInfo -> {
                val status = trip as? OrderStatus
                status?.buildPlateSpannable(
                    context,
                    getBitmapFromUrl?.invoke(status.plate?.imageUrl)
                )
            }
            else -> SpannableString(context.getString(R.string.order_accepted))
        }

        val pollDelay: Long
            get() {
                val emptyIdx = order?.findFirstEmptyRoutePoint() ?: -1
                val orderId = order?.id ?: -1L
                // A negative index, including the -1 used when there is no order, counts as
                // filled. A found index counts as filled only if isRoutePointBlank returns false
                // for it.
                val pointsFilled = if (emptyIdx >= 0) order?.isRoutePointBlank(emptyIdx)?.not() == true else true
                return when {
                    // For example, order id 42 with filled points gives 1_500L without a driver
                    // and 4_000L with one. A missing order or an id of -1 gives 0L.
                    orderId != -1L && pointsFilled -> if (hasDriverInfo) 4_000L else 1_500L
                    else -> 0L
                }
            }
    }
}
