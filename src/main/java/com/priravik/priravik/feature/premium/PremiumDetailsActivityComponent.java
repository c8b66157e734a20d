/*
 * Declares the one call that injects a PremiumDetailsActivity's dependencies.
 */
package com.priravik.priravik.feature.premium;

public interface PremiumDetailsActivityComponent {
   void injectPremiumDetailsActivity(PremiumDetailsActivity activity);
}
