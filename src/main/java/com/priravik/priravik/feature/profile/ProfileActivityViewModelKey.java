/*
 * Returns a fixed, fully qualified ViewModel class name used as the profile activity key.
 */
package com.priravik.priravik.feature.profile;

public final class ProfileActivityViewModelKey {
   public static String getViewModelKey() {
      return "com.priravik.priravik.feature.profile.ProfileActivityViewModel";
   }
}
