/*
 * Injection method that a fragment component exposes for PremiumProgramFragment.
 */
package com.priravik.priravik.feature.premium;

public interface PremiumProgramFragmentComponent {
   void injectPremiumProgramFragment(PremiumProgramFragment fragment);
}
