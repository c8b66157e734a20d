/*
 * Maps a possibly null PaymentMethod to a drawable and a display name by matching its type string
 * without regard to case, falling back to cash when the method is null.
 */
package app.ext

import android.content.Context
import com.priravik.base.R
import app.payment.PaymentMethod
import java.util.Locale

fun PaymentMethod?.getPaymentMethodIcon(): Int {
  val type = this?.type ?: return R.drawable.ic_cash
  return when {
    type.equals("Cash", true) -> R.drawable.ic_cash
    type.equals("Card", true) -> R.drawable.ic_card
    type.equals("Sberbank", true) -> R.drawable.ic_card_sber
    type.equals("Gcash", true) -> R.drawable.ic_generic_payment_method
    type.equals("Kaspi", true) -> R.drawable.ic_card_kaspi
    type.equals("Yape", true) -> R.drawable.ic_yape
    type.equals("Pix", true) -> R.drawable.ic_pix
    type.equals("PagoRut", true) -> R.drawable.ic_pagorut
    type.equals("Terminal", true) -> R.drawable.ic_terminal
    type.equals("Bancolombia", true) -> R.drawable.ic_bancolombia
    type.equals("MercadoPago", true) -> R.drawable.ic_mercado_pago
    type.equals("Papara", true) -> R.drawable.ic_papara
    type.equals("GooglePay", true) -> R.drawable.ic_google_pay_mark
    type.equals("Kaspro", true) -> R.drawable.ic_kaspro
    type.equals("PayTM", true) -> R.drawable.ic_generic_payment_method
    type.equals("PayShap", true) -> R.drawable.ic_pay_shap
    // Only a non-personal account gets the corporate icon; a personal account, a null isPersonal
    // and any unmatched type all reach the else branch.
    type.equals("Account", true) && this?.isPersonal == false -> {
      R.drawable.ic_account_corp
    }

    else -> R.drawable.ic_account
  }
}

fun PaymentMethod?.getPaymentMethodName(context: Context): String {
  // A non-null title overrides every type-based name.
  this?.title?.let { return it }
  return when {
    this?.type.equals("Cash", ignoreCase = true) -> context.getString(R.string.Cash)
    // A card shows its card name unless that is null or blank, otherwise the balance string with
    // its first letter titlecased.
    this?.type.equals("Card", ignoreCase = true) -> this?.card?.name?.takeIf { it.isNotBlank() }
      ?: context.getString(R.string.fromBalance).replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(
          Locale.getDefault()
        ) else it.toString()
      }

    this?.type.equals("Account", ignoreCase = true) -> context.getString(R.string.fromBalance).replaceFirstChar {
      if (it.isLowerCase()) it.titlecase(
        Locale.getDefault()
      ) else it.toString()
    }

    // Unmatched types show the method's own name, or the cash text if that is null.
    this != null -> this.name ?: context.getString(R.string.Cash)
    else -> context.getString(R.string.Cash)
  }
}
