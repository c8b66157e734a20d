/*
 * Two independent setters fill a RequiredProfileFragment's analytics field and its
 * required-profile dependency field; each only assigns, so they can run in either order.
 */
package com.priravik.priravik.feature.profile.required;

import app.analytics.ProfileAnalytics;

public final class RequiredProfileFragmentMembersInjector {
   public static void injectDependency(RequiredProfileFragment fragment, ProfileAnalytics analytics) {
      fragment.profileAnalytics = analytics;
   }

   public static void injectOtherDependency(RequiredProfileFragment fragment, RequiredProfileDependency dependency) {
      fragment.requiredProfileDependency = dependency;
   }
}
