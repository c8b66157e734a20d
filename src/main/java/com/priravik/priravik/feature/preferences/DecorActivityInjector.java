/*
 * Component contract: DecorActivityBase.inject() casts the component to this type and calls
 * injectActivity once.
 */
package com.priravik.priravik.feature.preferences;

public interface DecorActivityInjector {
  void injectActivity(DecorActivity activity);
}
