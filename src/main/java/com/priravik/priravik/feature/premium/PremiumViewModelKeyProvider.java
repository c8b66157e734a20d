package com.priravik.priravik.feature.premium;


public final class PremiumViewModelKeyProvider implements dagger.internal.Factory<String> {
   /**
    * Returns checkNotNullFromProvides applied to PremiumViewModelKey's key, not the raw key.
    */
   public static String key() {
      return dagger.internal.Preconditions.checkNotNullFromProvides(PremiumViewModelKey.getViewModelKey());
   }

   @Override
   public String get() {
      return key();
   }
}
