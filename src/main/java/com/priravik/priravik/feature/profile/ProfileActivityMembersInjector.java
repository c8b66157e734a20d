/*
 * Writes the supplied ProfileAnalytics straight into a ProfileActivity's profileAnalytics field,
 * with no null check.
 */
package com.priravik.priravik.feature.profile;

import app.analytics.ProfileAnalytics;

public final class ProfileActivityMembersInjector {
   public static void injectDependency(ProfileActivity activity, ProfileAnalytics analytics) {
      activity.profileAnalytics = analytics;
   }
}
