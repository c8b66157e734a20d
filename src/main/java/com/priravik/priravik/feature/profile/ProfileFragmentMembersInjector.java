/*
 * Sets a ProfileFragment's profileAnalytics field to the given instance, replacing any previous
 * one.
 */
package com.priravik.priravik.feature.profile;

import app.analytics.ProfileAnalytics;

public final class ProfileFragmentMembersInjector {
   public static void injectDependency(ProfileFragment fragment, ProfileAnalytics analytics) {
      fragment.profileAnalytics = analytics;
   }
}
