package googlepay

import com.google.android.gms.wallet.PaymentData
import org.json.JSONObject

/** Reads the payment token out of Google Pay's answer (paymentMethodData.tokenizationData.token). */
object PaymentDataParser {

    /** The token, or "" when the answer carries none or cannot be read. */
    fun parse(paymentData: PaymentData): String = runCatching {
        JSONObject(paymentData.toJson())
            .getJSONObject("paymentMethodData")
            .getJSONObject("tokenizationData")
            .optString("token")
    }.getOrNull().orEmpty()

    fun extractToken(paymentData: PaymentData): String? = parse(paymentData).takeIf { it.isNotBlank() }
}
