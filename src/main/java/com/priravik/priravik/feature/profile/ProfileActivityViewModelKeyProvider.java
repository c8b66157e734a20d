package com.priravik.priravik.feature.profile;

public final class ProfileActivityViewModelKeyProvider implements x7.c_2 {
   public static String key() {
      // Returns x7.b_2.d applied to the activity key, not the raw string.
      return x7.b_2.d(ProfileActivityViewModelKey.getViewModelKey());
   }
}
