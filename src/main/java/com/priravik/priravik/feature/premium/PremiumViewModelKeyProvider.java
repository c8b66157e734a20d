package com.priravik.priravik.feature.premium;

import x7.c_2;

public final class PremiumViewModelKeyProvider implements c_2 {
   /**
    * Returns x7.b_2.d applied to PremiumViewModelKey's key, not the raw key.
    */
   public static String key() {
      return x7.b_2.d(PremiumViewModelKey.getViewModelKey());
   }
}
