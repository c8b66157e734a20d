/*
 * Copies the given ContactOptionAnalytics into the activity's eopAnalytics field with no null
 * check.
 */
package com.priravik.priravik.feature.options.extra;

import app.analytics.ContactOptionAnalytics;

public final class ExtraOptionsFieldInjector {
  public static void inject(ExtraOptionsActivity injectedActivity,
      ContactOptionAnalytics eopAnalytics) {
    injectedActivity.eopAnalytics = eopAnalytics;
  }
}
