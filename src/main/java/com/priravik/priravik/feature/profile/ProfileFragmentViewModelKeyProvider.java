package com.priravik.priravik.feature.profile;

public final class ProfileFragmentViewModelKeyProvider implements dagger.internal.Factory<String> {
   public static String key() {
      // Returns checkNotNullFromProvides applied to the fragment key, not the raw string.
      return dagger.internal.Preconditions.checkNotNullFromProvides(ProfileFragmentViewModelKey.getViewModelKey());
   }

   @Override
   public String get() {
      return key();
   }
}
