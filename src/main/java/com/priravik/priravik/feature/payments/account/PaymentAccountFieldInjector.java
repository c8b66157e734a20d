/*
 * Static setters that write the analytics dependencies directly into the activity's fields.
 * Because they assign the fields without going through any method, those fields must stay visible
 * to this package.
 */
package com.priravik.priravik.feature.payments.account;

import app.analytics.ArrearsAnalytics;
import app.analytics.PaymentMethodsTracker;

public final class PaymentAccountFieldInjector {
  public static void injectPaymentsAnalytics(PaymentAccountActivity instance,
      PaymentMethodsTracker paymentsAnalytics) {
    instance.paymentsAnalytics = paymentsAnalytics;
  }

  public static void injectPaymentsSettings(PaymentAccountActivity instance,
      ArrearsAnalytics paymentsSettings) {
    instance.paymentsSettings = paymentsSettings;
  }
}
