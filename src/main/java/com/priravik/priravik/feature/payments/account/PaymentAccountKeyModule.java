package com.priravik.priravik.feature.payments.account;

/** The Hilt key of the payment account's view model: its class name. */
public final class PaymentAccountKeyModule {
    public static String provide() {
        return PaymentAccountViewModel.class.getName();
    }
}
