/*
 * Component contract: PreferencesActivityBase.inject() casts the component to this type and calls
 * injectActivity once.
 */
package com.priravik.priravik.feature.preferences;

public interface PreferencesActivityInjector {
  void injectActivity(PreferencesActivity activity);
}
