/*
 * Assigns the given PromoAnalytics to a PremiumProgramFragment's promoAnalytics field, replacing
 * any earlier value.
 */
package com.priravik.priravik.feature.premium;

import app.analytics.PromoAnalytics;

public final class PremiumProgramFragmentMembersInjector {
   public static void injectDependency(PremiumProgramFragment fragment, PromoAnalytics analytics) {
      fragment.promoAnalytics = analytics;
   }
}
