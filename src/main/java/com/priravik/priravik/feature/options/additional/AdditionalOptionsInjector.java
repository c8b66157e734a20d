/*
 * Contract the activity's component must meet; inject() casts the component to it.
 */
package com.priravik.priravik.feature.options.additional;

public interface AdditionalOptionsInjector {
  void injectActivity(AdditionalOptionsActivity activity);
}
