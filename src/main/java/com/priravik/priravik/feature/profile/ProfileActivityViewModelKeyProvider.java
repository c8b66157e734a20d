package com.priravik.priravik.feature.profile;

public final class ProfileActivityViewModelKeyProvider implements dagger.internal.Factory<String> {
   public static String key() {
      // Returns checkNotNullFromProvides applied to the activity key, not the raw string.
      return dagger.internal.Preconditions.checkNotNullFromProvides(ProfileActivityViewModelKey.getViewModelKey());
   }

   @Override
   public String get() {
      return key();
   }
}
