package extensions

import android.content.Context
import android.content.Intent
import app.ext.getPaymentMethodIcon
import app.ext.getPaymentMethodName
import app.payment.PaymentMethod

/** An intent for [target] carrying [extras]; see [IntentHelper.createIntent]. */
fun intentOf(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent =
    IntentHelper.createIntent(context, target, *extras)

/** The icon of a payment method (cash when none is chosen). */
fun paymentMethodIcon(method: PaymentMethod?): Int = method.getPaymentMethodIcon()

/** The name of a payment method as the payment button shows it. */
fun paymentMethodTitle(method: PaymentMethod?, context: Context): String = method.getPaymentMethodName(context)

/** Navigates unless the controller's current screen has no such action (a repeated tap); false then. */
fun safeNavigate(controller: androidx.navigation.NavController, directions: androidx.navigation.NavDirections): Boolean =
    runCatching { controller.navigate(directions) }.isSuccess
