/*
 * Contract the activity's component must satisfy; inject() casts to it.
 */
package com.priravik.priravik.feature.options.extra;

public interface ExtraOptionsInjector {
  void injectActivity(ExtraOptionsActivity activity);
}
