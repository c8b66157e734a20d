package com.priravik.priravik.feature.payments.account;

import x7.b_2;
import x7.c_2;

public final class PaymentAccountScreen implements c_2 {
    /**
     * Recomputed on every call from PaymentAccountKeyModule.provide(). Nothing is cached.
     */
    public static String getScreenName() {
        return b_2.d(PaymentAccountKeyModule.provide());
    }
}
