package agreement

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import com.priravik.base.R
import com.priravik.priravik.feature.order.CreateOrderFlow

/**
 * The submit button text of the edit screen. Saving a trip whose tariff needs the rent-car
 * agreement says that saving accepts it; favourites are always just saved.
 */
fun getSubmitButtonText(state: CreateOrderFlow?, mode: String?, context: Context): CharSequence {
    val needsAgreement = state == CreateOrderFlow.AGREEMENT_ON_MAIN || state == CreateOrderFlow.AGREEMENT_PANEL
    return if (mode == "editTrip" && needsAgreement) {
        context.getString(R.string.rent_car_agree_and_save)
    } else {
        context.getString(R.string.Save)
    }
}

/** The line under the submit button that leads to the rent-car agreement, drawn as a link. */
fun getRentCarAgreementText(context: Context): CharSequence {
    val text = context.getString(R.string.rent_car_agreement_text)
    return SpannableString(text).apply { setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
}

/** Opens the agreement's address in a browser. An empty address or no browser opens nothing. */
fun openRentCarAgreement(url: String?, context: Context) {
    if (url.isNullOrBlank()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
    }
}
