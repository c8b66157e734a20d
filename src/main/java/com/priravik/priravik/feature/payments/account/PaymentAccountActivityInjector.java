/*
 * Component contract: PaymentAccountActivityBase.inject() casts the component to this type and
 * calls injectActivity once.
 */
package com.priravik.priravik.feature.payments.account;

public interface PaymentAccountActivityInjector {
  void injectActivity(PaymentAccountActivity activity);
}
