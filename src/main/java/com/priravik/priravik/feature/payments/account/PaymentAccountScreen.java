/*
 * Dagger factory for the screen-name string. get() delegates to getScreenName(), which returns
 * PaymentAccountKeyModule.provide() and fails if that value is null.
 */
package com.priravik.priravik.feature.payments.account;


public final class PaymentAccountScreen implements dagger.internal.Factory<String> {
    public static String getScreenName() {
        return dagger.internal.Preconditions.checkNotNullFromProvides(PaymentAccountKeyModule.provide());
    }

   @Override
   public String get() {
      return getScreenName();
   }
}
