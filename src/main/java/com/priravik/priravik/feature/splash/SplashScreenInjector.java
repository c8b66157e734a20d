package com.priravik.priravik.feature.splash;

/**
 * Injects the dependencies of {@link SplashScreen}.
 */
public interface SplashScreenInjector {
  /**
   * The result of b0() is cast to this type and called at most once per activity.
   */
  void injectSplashScreen(SplashScreen splashScreen);
}
