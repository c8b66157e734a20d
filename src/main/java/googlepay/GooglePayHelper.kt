/*
 * Turns a country, currency and optional amount into a Google Pay API request for a card payment,
 * and sends it through a payments client. It returns the pending task whose result holds the card
 * data. Both public calls build the same JSON through requestJson and differ only in what they
 * pass: one gives no amount, the other no country. A new client is made on each call.
 */
package googlepay

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject

/** Builds Google Pay requests for paying an order by card through Google Pay. */
object GooglePayHelper {

    /**
     * Debuggable builds talk to the test environment, others to production.
     */
    private fun paymentsClient(context: Context) = Wallet.getPaymentsClient(
        context,
        Wallet.WalletOptions.Builder()
            .setEnvironment(
                if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) WalletConstants.ENVIRONMENT_TEST
                else WalletConstants.ENVIRONMENT_PRODUCTION
            )
            .build()
    )

    private fun requestJson(countryCode: String?, currencyCode: String?, totalPrice: String?): JSONObject {
        // Cards on the two listed networks, with either auth method, tokenized through the named
        // payment gateway.
        val cardMethod = JSONObject()
            .put("type", "CARD")
            .put(
                "parameters", JSONObject()
                    .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
                    .put("allowedCardNetworks", JSONArray(listOf("MASTERCARD", "VISA")))
            )
            .put(
                "tokenizationSpecification", JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", JSONObject().put("gateway", "example").put("gatewayMerchantId", "exampleGatewayMerchantId"))
            )
        // A null or empty price marks the total as not yet known and leaves totalPrice out;
        // otherwise the total is an estimate, e.g. amount 150.5 is sent as "150.5". A null
        // currency is sent as an empty string.
        val transaction = JSONObject()
            .put("totalPriceStatus", if (totalPrice.isNullOrEmpty()) "NOT_CURRENTLY_KNOWN" else "ESTIMATED")
            .put("currencyCode", currencyCode.orEmpty())
        if (!totalPrice.isNullOrEmpty()) transaction.put("totalPrice", totalPrice)
        if (!countryCode.isNullOrEmpty()) transaction.put("countryCode", countryCode)
        return JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", JSONArray().put(cardMethod))
            .put("transactionInfo", transaction)
    }

    /** Asks Google Pay for card data in the given country and currency, the amount not yet known. */
    fun loadPaymentData(context: Context, countryCode: String?, currencyCode: String?): Task<PaymentData> =
        paymentsClient(context).loadPaymentData(PaymentDataRequest.fromJson(requestJson(countryCode, currencyCode, null).toString()))

    /** Asks Google Pay for card data for paying [amount] in [currency]. */
    fun createPaymentTask(context: Context, amount: Any?, currency: String?): Task<PaymentData> =
        paymentsClient(context).loadPaymentData(PaymentDataRequest.fromJson(requestJson(null, currency, amount?.toString()).toString()))
}
