/*
 * Returns the fixed class-name string used as the profile fragment ViewModel key.
 */
package com.priravik.priravik.feature.profile;

public final class ProfileFragmentViewModelKey {
   public static String getViewModelKey() {
      return "com.priravik.priravik.feature.profile.ProfileFragmentViewModel";
   }
}
