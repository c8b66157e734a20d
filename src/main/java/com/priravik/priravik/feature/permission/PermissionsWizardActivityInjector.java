/*
 * Component contract: PermissionsWizardActivityBase.inject() casts the component to this type and
 * calls injectActivity once.
 */
package com.priravik.priravik.feature.permission;

public interface PermissionsWizardActivityInjector {
  void injectActivity(PermissionsWizardActivity activity);
}
