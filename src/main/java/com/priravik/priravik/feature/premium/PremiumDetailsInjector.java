/*
 * Sets the promoCodeAnalytics field on a PremiumDetailsActivity, overwriting any earlier value.
 */
package com.priravik.priravik.feature.premium;

import app.analytics.PromoAnalytics;

public final class PremiumDetailsInjector {
   public static void injectPremiumDetailsDependency(PremiumDetailsActivity activity, PromoAnalytics analytics) {
      activity.promoCodeAnalytics = analytics;
   }
}
