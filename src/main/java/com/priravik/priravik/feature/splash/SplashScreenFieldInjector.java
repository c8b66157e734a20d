/*
 * Static setters that write straight into SplashScreen's package-visible fields: preferences into
 * prefs4, the SplashView into splashPresenter, and permission analytics into
 * splashScreenAnalytics. Each overwrites without a check.
 */
package com.priravik.priravik.feature.splash;

import app.analytics.PermissionAnalytics;
import app.prefs.AppPreferences;

/** Sets the injected fields of {@link SplashScreen}. */
public final class SplashScreenFieldInjector {
  public static void injectPreferences(SplashScreen instance, AppPreferences prefs4) {
    instance.prefs4 = prefs4;
  }

  public static void injectSplashPresenter(SplashScreen instance, SplashView splashPresenter) {
    instance.splashPresenter = splashPresenter;
  }

  public static void injectSplashScreenAnalytics(SplashScreen instance,
      PermissionAnalytics splashScreenAnalytics) {
    instance.splashScreenAnalytics = splashScreenAnalytics;
  }
}
