/*
 * One static setter stores the given TemplateAnalytics in the activity's favoriteAnalytics field,
 * replacing any earlier value, null included.
 */
package com.priravik.priravik.feature.template;

import app.analytics.TemplateAnalytics;

/** Sets the injected fields of {@link EditFavoriteAddressActivity}. */
public final class EditFavoriteAddressActivityFieldInjector {
  public static void injectFavoriteAnalytics(EditFavoriteAddressActivity instance,
      TemplateAnalytics favoriteAnalytics) {
    instance.favoriteAnalytics = favoriteAnalytics;
  }
}
