// Stand-in for Google Pay (com.google.android.gms:play-services-wallet): PaymentsClient. Google Pay
// can't run here, so it answers as a device without it: a payment request fails with "service
// unavailable" (nothing is ever paid).
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private final Context context;
    private final Wallet.WalletOptions options;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(
                new Status(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE, "Google Pay is not available")));
    }
}
