/*
 * Assigns the given ProfileAnalytics to a RequiredProfileActivity's profileAnalytics field,
 * overwriting any earlier value.
 */
package com.priravik.priravik.feature.profile.required;

import app.analytics.ProfileAnalytics;

public final class RequiredProfileActivityMembersInjector {
   public static void injectDependency(RequiredProfileActivity activity, ProfileAnalytics analytics) {
      activity.profileAnalytics = analytics;
   }
}
