/*
 * Writes the given ContactOptionAnalytics straight into the activity's eopAnalytics field, with no
 * check, so a null argument is stored as is.
 */
package com.priravik.priravik.feature.options.additional;

import app.analytics.ContactOptionAnalytics;

public final class AdditionalOptionsFieldInjector {
  public static void inject(AdditionalOptionsActivity injectedActivity,
      ContactOptionAnalytics eopAnalytics) {
    injectedActivity.eopAnalytics = eopAnalytics;
  }
}
