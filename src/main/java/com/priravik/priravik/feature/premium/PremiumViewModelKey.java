package com.priravik.priravik.feature.premium;

/** The Hilt key of the premium program's view model: its class name. */
public final class PremiumViewModelKey {
   public static String getViewModelKey() {
      return PremiumProgramViewModel.class.getName();
   }
}
